package bof.cache;

import java.util.List;

import net.sf.ehcache.event.CacheEventListener;

/**
 * 缓存接口 
 */
public interface Cache <Key, Value> {
        public final static String NORMAL_OBJECT_CACHE = "Normal_Object_CACHE"; //$NON-NLS-1$
        /**
         * 返回缓存池的名字
         * @return 返回缓存池的名字
         */
        public String getName();
        
        
        /**
         * 该方法用于将obj放入缓存，key为标识，命中时使用。
         * @param key 标识 
         * @param obj 对象
         */
        public void put(Key key, Value obj);
        
        /**
         * 根据key获取对象 
         * @param key 标识 
         * @return K key 对应的对象（如果存在），否则返回null  
         */
        public Value get(Key key);
        
        /**
         * 根据key删除缓存
         * @param key 标识
         */
        public void remove(Key key);
        
        /**
         * 获取此缓存实例中的元素数   
         * @return long
         */
        public long size();
        
        /**
         * The listener receives events from the underlying ehcache cache.
         */
        public void registerCacheEventListener(CacheEventListener cacheEventListener);
        
        public List<String> getKeys();
        
        public void setDiskStorePath(String diskStorePath);
        
        /**
         * True only while the backing store reports that it is running.
         */
        public boolean isAlive();

        /**
         * Looks up by key id. The ehcache implementation scans the full key list, so only equal
         * String keys match.
         */
        public boolean containsKey(String keyID);
}
