/*
 * Puts named Ehcache caches behind the Cache interface. The constructor picks a CacheManager,
 * createCache registers a cache with it and wraps it in an EhCacheImpl, and the map keeps those
 * wrappers so getCache hands back the same wrapper for a name. isAlive follows the manager's
 * status, and CacheBuilderFactory relies on it to decide when to build a replacement.
 */
package bof.cache;

import java.net.URL;
import java.util.HashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

import org.apache.log4j.Logger;

public class EhCacheBuilderImpl implements CacheBuilder {
        private static final Logger log = Logger
                        .getLogger(EhCacheBuilderImpl.class);

        private CacheManager manager = null;

        private HashMap<String, EhCacheImpl> map = new HashMap<String, EhCacheImpl>();

        /**
         * Adds the cache to the manager only if the manager does not already have it, but always
         * makes a new wrapper and overwrites any map entry for the name.
         */
        public Cache createCache(String name) {
                if (manager.getCache(name) == null) {
                        manager.addCache(name);
                }
                EhCacheImpl tmpCache = new EhCacheImpl(manager
                                .getCache(name));
                map.put(name, tmpCache);

                return tmpCache;

        }
        
        public static URL configXml = null;
        
        /**
         * With no configXml the default manager is used. With configXml, the first registered
         * manager is reused when it already holds BOF_OBJECT_POOL_CACHE; otherwise a manager is
         * created from the file.
         */
        public EhCacheBuilderImpl() {
                if(configXml == null){
                        this.manager = CacheManager.create();
                }else{
                        // 已有初始化过的CacheManager时直接复用
                        if(CacheManager.ALL_CACHE_MANAGERS.size() > 0){
                                this.manager = CacheManager.ALL_CACHE_MANAGERS.get(0);
                                if(manager.getCache("BOF_OBJECT_POOL_CACHE") != null){
                                        return;
                                }
                        }
                        this.manager = CacheManager.create(configXml);
                }
        }

        /**
         * Creates a cache only for names not yet in the map, so repeated calls return the same
         * wrapper.
         */
        public Cache getCache(String name) {
                Cache cache = map.get(name);
                if (cache == null) {
                        cache = createCache(name);
                }
                return cache;
        }

        public HashMap<String, Cache> getAllCache() {
                return (HashMap) this.map;
        }

        /**
         * Empties the Ehcache cache and forgets its wrapper, but the manager keeps the cache
         * itself; errors such as an unknown name are only logged.
         */
        public void removeCacheByName(String cacheName) {
                try {
                        manager.getCache(cacheName).removeAll();
                        map.remove(cacheName);
                } catch (Exception e) {
                        log.error("Error", e); //$NON-NLS-1$
                }
        }

        /**
         * Once the manager is null, isAlive reports false, and the other methods that use the
         * manager need a new builder.
         */
        public void destroy() {
                if (manager != null) {
                        manager.shutdown();
                }
                manager = null;
        }

        /**
         * Unlike removeCacheByName, this keeps the wrapper in the map and does nothing for unknown
         * names.
         */
        public void clearCacheByName(String cacheName) {
                net.sf.ehcache.Cache c = manager.getCache(cacheName);
                if (c != null) {
                        c.removeAll();
                }
        }

        public boolean isAlive() {
                return manager != null
                                && manager.getStatus() == Status.STATUS_ALIVE;
        }

}
