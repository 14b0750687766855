/*
 * Empties the shared object pool cache by removing its entries one key at a time.
 */
package bof.composite;

import bof.cache.Cache;
import bof.cache.CacheBuilderFactory;

/**
 * 清除对象池缓存：移走 BOF_OBJECT_POOL_CACHE 的全部条目，各对象池随之作废其对象。
 */
public class ClearPoolCacheService {

	/**
	 * Cache name that can be reached from anywhere in this package.
	 */
	static final String BOF_OBJECT_POOL_CACHE = "BOF_OBJECT_POOL_CACHE";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void clearCache() {
		Cache cache = CacheBuilderFactory.createCacheBuilder().getCache(BOF_OBJECT_POOL_CACHE);
		for (Object key : cache.getKeys()) {
			cache.remove(key);
		}
	}
}
