/*
 * Hibernate-mapped key/value row. Its key is the identifier that SystemConfigService passes to
 * Session.get.
 */
package bof.config;

import java.io.Serializable;

/**
 * A setting stored in t_systemconfig.
 */
public class SystemConfig implements ISystemConfig, Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
	/**
	 * A second text value next to value; SystemConfigService.getValue returns only value, never
	 * this field.
	 */
	private String longValue;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}
}
