package bof.cache;

import java.util.HashMap;

public interface CacheBuilder {
        /**
         * Registers the name with the manager if it is absent and records a new wrapper, replacing
         * any earlier one.
         */
        public Cache createCache(String name);

        /**
         * 根据name获取Cache,不存在时创建,所有创建的Cache将被缓存。
         * 
         * @param name
         *                cache名字
         * @return 对应的Cache
         */
        public Cache getCache(String name);

        /**
         * 返回所有已创建的Cache
         * 
         * @return 以名字为键的Cache表
         */
        public HashMap<String, Cache> getAllCache();

        /**
         * 从缓存中去掉指定名字的Cache
         * 
         * @param cacheName
         */
        public void removeCacheByName(String cacheName);

        /**
         * Shuts down the backing manager; isAlive returns false afterwards.
         */
        public void destroy();

        /**
         * 清除指定名字的缓存的缓存 如果当前没有此缓存池，那么什么也不做。
         * 
         * @param cacheName
         */
        public void clearCacheByName(String cacheName);

        /**
         * CacheBuilderFactory replaces the builder when this returns false.
         */
        public boolean isAlive();

}
