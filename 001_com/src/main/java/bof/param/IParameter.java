/*
 * A panel parameter: identity plus a current value paired with display text.
 */
package bof.param;

/**
 * 参数面板上的参数。
 */
public interface IParameter {

	String getId();

	String getName();

	String getAlias();

	String getValue();

	String getDisplayValue();

	void setValue(String value, String displayValue);
}
