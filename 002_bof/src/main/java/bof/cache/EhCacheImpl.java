/*
 * Wraps one Ehcache cache, storing each key and value pair as an Element and handing back the
 * plain value on reads. Every method forwards to the wrapped cache, which the constructor receives
 * and which is never replaced.
 */
package bof.cache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

public class EhCacheImpl implements Cache {
        
        private net.sf.ehcache.Cache _cache = null;
        
        /**
         * 该方法用于将obj放入缓存，key为标识，命中时使用。
         * 
         * @param key
         *                标识
         * @param obj
         *                对象
         */
        public void put(Object key, Object obj) {
                Element e = new Element(key, obj);
                _cache.put(e);
        }

        public void registerCacheEventListener(CacheEventListener cacheEventListener){
                _cache.getCacheEventNotificationService().registerListener(
                                cacheEventListener);        
        }
        
        /**
         * 根据key获取对象
         * 
         * @param key
         *                标识
         * @return K key 对应的对象（如果存在），否则返回null
         */
        public Object get(Object key) {
                // A missing key comes back as a null Element, which is mapped to null instead of
                // being unwrapped.
                Element tmp = _cache.get(key);
                if (tmp == null) {
                        return null;
                }
                return tmp.getObjectValue();
        }

        /**
         * 返回缓存池的名字
         * @return 返回缓存池的名字
         */
        public String getName() {
                return _cache.getName();
        }

        public EhCacheImpl(net.sf.ehcache.Cache cache) {
                this._cache = cache;
        }

        /**
         * 根据key删除缓存
         * 
         * @param key
         *                标识
         */
        public void remove(Object key) {
                _cache.remove(key);
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
                StringBuffer buf = new StringBuffer();
                buf.append("{");
                // Walks a copy of the key list and appends what the cache returns for each key, an
                // Element rather than the bare value, separated by ";".
                for (Object key:new ArrayList<Object>(_cache.getKeys())) {
                        buf.append(_cache.get(key)).append(";");
                }
                buf.append("}");
                return buf.toString();
        }

        /**
         * 获取此缓存实例中的元素数
         * 
         * @return long
         */
        public long size() {
                // Counts elements through Ehcache's getSize, which may differ from the number of
                // keys when entries have expired.
                return _cache.getSize();
                
        }

        public List getKeys() {
                return _cache.getKeys();
        }

        public void setDiskStorePath(String diskStorePath) {
                _cache.setDiskStorePath(diskStorePath);
        }

        public boolean isAlive() {
                return this._cache.getStatus() == Status.STATUS_ALIVE;
        }

        /**
         * Searches the key list one entry at a time, so the cost grows with the size of the cache.
         */
        public boolean containsKey(String key) {
                return getKeys().contains(key);
        }

}
