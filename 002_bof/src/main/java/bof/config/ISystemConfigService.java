package bof.config;

import java.util.List;

/**
 * The settings stored in the repository, by name.
 */
public interface ISystemConfigService {
	/**
	 * Null when the setting is not stored.
	 */
	ISystemConfig getSystemConfig(String key);

	/**
	 * The value of the setting, null when it is not stored.
	 */
	String getValue(String key);

	List<ISystemConfig> getSystemConfigs();
}
