package bof.config;

/**
 * A named setting.
 */
public interface ISystemConfig {
	String getKey();

	String getValue();

	String getLongValue();
}
