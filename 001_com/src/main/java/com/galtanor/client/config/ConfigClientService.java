/*
 * Eagerly created singleton that passes every call straight to the ConfigService singleton and
 * adds no caching or checks of its own, so clearCache acts on the cache that every ConfigService
 * caller shares.
 */
package com.galtanor.client.config;

import com.galtanor.config.ConfigService;
import com.galtanor.util.SysParams;

/**
 * 客户端读取系统参数的服务。
 */
public class ConfigClientService {
	private static final ConfigClientService instance = new ConfigClientService();

	private ConfigClientService() {
	}

	public static ConfigClientService getInstance() {
		return instance;
	}

	public String getConfigValue(SysParams key) {
		return ConfigService.getInstance().getConfigValue(key);
	}

	/**
	 * 丢弃缓存的系统参数，下次读取时重新取值。
	 */
	public void clearCache() {
		ConfigService.getInstance().clearCache();
	}
}
