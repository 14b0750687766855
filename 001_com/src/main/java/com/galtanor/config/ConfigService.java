package com.galtanor.config;

import java.util.HashMap;
import java.util.Map;

import bof.oltp.GaltaNorModule;

import com.galtanor.util.SysParams;

/**
 * 系统参数的缓存：第一次读取时从系统配置服务取值，clearCache() 之后重新读取。
 */
public class ConfigService {
	private static final ConfigService instance = new ConfigService();
	private final Map<SysParams, String> cache = new HashMap<SysParams, String>();

	private ConfigService() {
	}

	public static ConfigService getInstance() {
		return instance;
	}

	/**
	 * 系统参数的当前值，未设置时返回null。
	 */
	public synchronized String getConfigValue(SysParams key) {
		if (!cache.containsKey(key)) {
			cache.put(key, GaltaNorModule.getInstance().getSystemConfigService().getValue(key.name()));
		}
		return cache.get(key);
	}

	public synchronized void clearCache() {
		cache.clear();
	}
}
