/*
 * Pairs a composite user-and-key identifier with one configuration value.
 */
package com.galtanor.repository;

/**
 * 用户的配置项
 */
public class UserConfig {
	private UserConfigKey key;
	private String value;

}
