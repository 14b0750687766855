/*
 * Keeps a shared record of every pooled key, so a pool can tell whether an object it holds is
 * still current. makeObject builds the object through the subclass, then records the
 * identity-to-key mapping, stamps the identity with its creation Date in a named cache, and adds
 * the pair to this factory's alive list. validateObject accepts an object only while its identity
 * still has a cache entry. destroyObject undoes all three steps. The cache and the identity map
 * are static and shared by every subclass, while the alive list belongs to each factory instance.
 */
package bof.pool;

import bof.cache.Cache;
import bof.cache.CacheBuilder;
import bof.cache.CacheBuilderFactory;
import net.sf.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public abstract class BaseBofKeyedPoolableObjectFactory implements
		KeyedPoolableObjectFactory {

	public final static String BOF_OBJECT_POOL_CACHE="BOF_OBJECT_POOL_CACHE";
	
	/**
	 * An identity's entry here is what keeps its objects valid; once the entry is gone,
	 * validateObject fails for that key.
	 */
	private static Cache<String,Date> poolCache;
	static{
		CacheBuilder builder=CacheBuilderFactory.createCacheBuilder();
		poolCache=builder.getCache(BOF_OBJECT_POOL_CACHE);
	}
	
	/**
	 * Reverse lookup from identity to the original key, used by the pools' cache-removal listener
	 * to find which key to clear.
	 */
	private static Map<String,Object> cacheIdentity2KeyMap=Collections.synchronizedMap(new HashMap<String, Object>());
	
	public static String getDebugInfo(){
		JSONObject buff=new JSONObject();
		buff.put("BOF_OBJECT_POOL_CACHE size", getPoolCache().size());
		buff.put("CacheIdentity2KeyMap size", getCacheIdentity2KeyMap().size());
		return buff.toString();
	}
	
	/**
	 * Fetches the cache again by name when the held instance is no longer alive, so callers get a
	 * working cache after a shutdown or restart.
	 */
	public static Cache<String, Date> getPoolCache() {
		if(!poolCache.isAlive()){
			poolCache=CacheBuilderFactory.createCacheBuilder().getCache(BOF_OBJECT_POOL_CACHE);
		}
		return poolCache;
	}

	public static Map<String, Object> getCacheIdentity2KeyMap() {
		return cacheIdentity2KeyMap;
	}


	/**
	 * Read by BaseBofObjectPool.returnObject, which hands an object back to the pool only if it is
	 * still listed here.
	 */
	private List<MyEntry> aliveObjects=new ArrayList<MyEntry>();
	
	public List<MyEntry> getAliveObjects() {
		return aliveObjects;
	}

	public final Object makeObject(Object key) throws Exception {
		// The object is built before anything is recorded, so a failure in makeObjectInternal
		// leaves no identity, cache or alive entry behind.
		Object ret=makeObjectInternal(key);
		cacheIdentity2KeyMap.put(getCacheIdentity(key), key);
		getPoolCache().put(getCacheIdentity(key), new Date());
		aliveObjects.add(new MyEntry(key,ret, null, null));
		return ret;
	}
	
	/**
	 * The value is ignored: validity is per key, so removing one identity's cache entry fails
	 * every object under that key at its next borrow or return.
	 */
	public boolean validateObject(Object key, Object value) {
		String identity=getCacheIdentity(key);
		if(getPoolCache().get(identity)==null){
			return false;
		}
		return true;
	}

	public final void destroyObject(Object key, Object obj) throws Exception {
		String cacheIdentity=getCacheIdentity(key);
		cacheIdentity2KeyMap.remove(cacheIdentity);
		aliveObjects.remove(new MyEntry(key, obj, null, null));
		destroyObjectInternal(key, obj);
		if(getPoolCache().get(cacheIdentity)!=null){
			getPoolCache().remove(cacheIdentity);
		}
	}

	/**
	 * Must return null for keys this factory does not handle; the pools skip keys whose identity
	 * is null.
	 */
	abstract public String getCacheIdentity(Object key);
	abstract public Object makeObjectInternal(Object key) throws Exception;
	abstract public void destroyObjectInternal(Object key, Object obj) throws Exception;
}
