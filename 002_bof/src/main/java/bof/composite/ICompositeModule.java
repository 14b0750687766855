/*
 * Pairs clearing the session cache with access to the service that clears the pool cache.
 */
package bof.composite;

/**
 * 组合模块：清除资源库会话缓存，并提供清除对象池缓存的服务。
 */
public interface ICompositeModule {

	ClearPoolCacheService getClearPoolCacheService();

	/** 写出并清空当前工作单元中缓存的资源库对象 */
	void clearCache();
}
