/*
 * Composite key made of a user ID and a config key, with equality based on their values so it can
 * serve as an identifier.
 */
package com.galtanor.repository;

import java.io.Serializable;

/**
 * 用户配置项的标识：用户ID与配置键
 */
public class UserConfigKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String configKey;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserConfigKey)) {
			return false;
		}
		UserConfigKey other = (UserConfigKey) obj;
		// String.valueOf keeps null fields from throwing, so two keys whose fields are both null
		// compare equal.
		return String.valueOf(userId).equals(String.valueOf(other.userId))
				&& String.valueOf(configKey).equals(String.valueOf(other.configKey));
	}

	@Override
	public int hashCode() {
		// Example: userId "u" (hash 117) and configKey "k" (hash 107) give 117*31+107 = 3734.
		return String.valueOf(userId).hashCode() * 31 + String.valueOf(configKey).hashCode();
	}
}
