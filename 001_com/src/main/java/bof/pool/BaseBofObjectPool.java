/*
 * Extends the commons keyed pool to record who borrowed each object, so objects come back
 * automatically at the end of a request or when a session is destroyed, and are dropped when the
 * resource behind them changes. The constructor reads the base pool's private idle and active maps
 * by reflection, applies the size settings, and registers session, request, DAO-change and
 * shared-cache-removal listeners. cleanInvalidateObjects destroys a key's idle objects and marks
 * its borrowed ones, so that returnObject invalidates them instead of putting them back. The
 * public borrow, return and cleanup methods are synchronized on the pool.
 */
package bof.pool;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.catalogtree.CatalogTreeModule;
import bof.framework.IRequestListener;
import bof.index.IDocument;
import bof.metadata.assist.CategoryResource;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.repository.IObjectPoolChangeListener;
import bof.repository.IResource;
import bof.session.IBofHttpSessionListener;
import bof.session.SessionListener;
import bof.util.CommonErrorCode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public abstract class BaseBofObjectPool extends GenericKeyedObjectPool {
	
	/**
	 * One entry per borrow, holding key, value, session id and request. The return paths look
	 * entries up with MyEntry.equals.
	 */
	protected List<MyEntry> borrowList;
	protected HashMap poolMap =null;
	/**
	 * Borrowed objects that must be destroyed on return instead of reused. returnObject matches
	 * them by reference (==).
	 */
	protected List toBeInvalidateObjectList=new ArrayList<Object>();
	protected HashMap activeMap =null;
	protected BaseBofKeyedPoolableObjectFactory bofPoolFactory=null;
	public BaseBofObjectPool(BaseBofKeyedPoolableObjectFactory factory){
		super(factory);
		bofPoolFactory=factory;
		try {
			// Reads private fields of GenericKeyedObjectPool. If the lookup fails, the trace is
			// printed and poolMap and activeMap stay null.
			Field f=GenericKeyedObjectPool.class.getDeclaredField("_poolMap");
			f.setAccessible(true);
			poolMap=(HashMap)f.get(this);
			
			f=GenericKeyedObjectPool.class.getDeclaredField("_activeMap");
			f.setAccessible(true);
			activeMap=(HashMap)f.get(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		borrowList=new ArrayList<MyEntry>();
		initPoolConfig();
		// Each pool instance registers its own listeners, and each listener holds a reference to
		// this pool.
		SessionListener.getInstance().registerSessionListener(new DefaultSessionCleaner());
		GaltaNorModule.getInstance().getStateModule().registerRequestListener(new DefaultRequestCleaner());
		GaltaNorModule.getInstance().getDaoModule().registerObjectPoolChangeListener(new DefaultDAOChangeListener());
		// Only removal events act. Expiry, eviction, update, put and remove-all are ignored.
		BaseBofKeyedPoolableObjectFactory.getPoolCache().registerCacheEventListener(new CacheEventListener() {
			public void dispose() {
			}
			
			public void notifyElementExpired(Ehcache cache, Element element) {
			}
			
			public void notifyElementEvicted(Ehcache cache, Element element) {
			}
			
			public void notifyElementUpdated(Ehcache cache, Element element)
					throws CacheException {
			}
			
			public void notifyElementRemoved(Ehcache cache, Element element)
					throws CacheException {
				// Fires for every removal from the shared cache, including those made by any
				// factory's destroyObject and by cleanInvalidateObjects.
				String cacheIdentity=(String)element.getKey();
				BaseBofKeyedPoolableObjectFactory bofPoolFactory=BaseBofObjectPool.this.bofPoolFactory;
				Object key=BaseBofKeyedPoolableObjectFactory.getCacheIdentity2KeyMap().get(cacheIdentity);
				// The cache and identity map are shared by all pools, so only keys this pool
				// currently holds are cleared. A key of another pool's kind has no identity here
				// and is skipped before this pool is locked, as its remover may hold another lock.
				if(key!=null&&bofPoolFactory.getCacheIdentity(key)!=null&&BaseBofObjectPool.this.getKeySet().contains(key)){
					cleanInvalidateObjects(key);
				}
			}
			
			public void notifyElementPut(Ehcache cache, Element element)
					throws CacheException {
			}
			
			public void notifyRemoveAll(Ehcache cache) {
			}
			
			@Override
			public Object clone() throws CloneNotSupportedException {
				throw new CloneNotSupportedException();
			}
		});
	}
	
	/**
	 * Needs a current session, since its id is read. The entry also records the current request,
	 * so onEndRequest returns the object.
	 */
	public synchronized Object borrowObject(Object key){
		try {
			Object value = super.borrowObject(key);
			MyEntry entry=new MyEntry(key, value, GaltaNorModule.getInstance().getStateModule().getSession().getId(), GaltaNorModule.getInstance().getStateModule().getRequest());
			borrowList.add(entry);
			return value;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}
	
	/**
	 * Every reference to obj is removed from the invalidate list, and the first match invalidates
	 * it once. The object goes back to the base pool only if a matching borrow entry exists, it
	 * was not invalidated, and the factory still lists it as alive. Otherwise it is just
	 * forgotten. Example: an object marked twice by two cleanups is removed from the list twice
	 * but invalidated once.
	 */
	public synchronized void returnObject(Object key, Object obj){
		try {
			boolean invalidate=false;
			Iterator it=toBeInvalidateObjectList.iterator();
			while(it.hasNext()){
				if(it.next()==obj){
					it.remove();
					if(!invalidate){
						this.invalidateObject(key, obj);
					}
					invalidate=true;
				}
			}
			// Built from the state module's current session and request, not from the original
			// borrow. Whether it matches is decided by MyEntry.equals.
			MyEntry tmpEntry=new MyEntry(key, obj, GaltaNorModule.getInstance().getStateModule().getSession().getId(), GaltaNorModule.getInstance().getStateModule().getRequest());
			if (borrowList.contains(tmpEntry)) {
				// An object the factory has already destroyed is no longer alive and is not handed
				// back.
				if (!invalidate && bofPoolFactory.getAliveObjects()
						.contains(tmpEntry)) {
					super.returnObject(key, obj);
				}
				borrowList.remove(tmpEntry);
			}
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}
	
	/**
	 * Both lists are emptied afterwards, so an object still borrowed here matches no entry in a
	 * later returnObject and never goes back to the base pool.
	 */
	public synchronized void clear(){
		for (Object key : getKeySet()) {
			cleanInvalidateObjects(key);
		}
		borrowList.clear();
		toBeInvalidateObjectList.clear();
	}
	
	public String getDebugInfo(){
		JSONObject buff=new JSONObject();
		buff.put("active", getNumActive());
		buff.put("idle", getNumIdle());
		return buff.toString();
	}
	
	protected Object getRequestObject(Object key) {
		return getRequestObjectMap().get(key);
	}
	
	/**
	 * Union of keys with borrowed objects and keys with idle objects. It is returned as a copy, so
	 * callers can clean keys while iterating it.
	 */
	protected synchronized Set getKeySet() {
		Set set = new HashSet();
		set.addAll(activeMap.keySet());
		set.addAll(poolMap.keySet());
		return set;
	}

	protected Object putRequestObject(Object key, Object value) {
		return getRequestObjectMap().put(key, value);
	}

	/**
	 * The attribute is named after the runtime class, so each pool subclass gets its own map per
	 * request. Without a request, a new throwaway map is returned: puts are lost and gets return
	 * null.
	 */
	@SuppressWarnings("unchecked")
	protected Map<Object, Object> getRequestObjectMap() {
		HttpServletRequest request = GaltaNorModule.getInstance().getStateModule().getRequest();
		if(request==null){
			return new HashMap<Object, Object>();
		}
		Map<Object, Object> requestObjectPool = (Map) request
				.getAttribute(getClass().getName());
		if (requestObjectPool == null) {
			requestObjectPool = new HashMap<Object, Object>();
			request.setAttribute(getClass().getName(), requestObjectPool);
		}
		return requestObjectPool;
	}

	protected Object getSessionObject(Object key) {
		return getSessionObjectMap().get(key);
	}

	protected Object putSessionObject(Object key, Object value) {
		return getSessionObjectMap().put(key, value);
	}

	/**
	 * Same scheme as getRequestObjectMap, but stored on the current HTTP session.
	 */
	@SuppressWarnings("unchecked")
	protected Map<Object, Object> getSessionObjectMap() {
		HttpSession session = GaltaNorModule.getInstance().getStateModule().getSession();
		if(session==null){
			return new HashMap<Object, Object>();
		}
		Map<Object, Object> sessionObjectPool = (Map) session
				.getAttribute(getClass().getName());
		if (sessionObjectPool == null) {
			sessionObjectPool = new HashMap<Object, Object>();
			session.setAttribute(getClass().getName(), sessionObjectPool);
		}
		return sessionObjectPool;
	}

	/**
	 * maxIdle equals maxActive. testOnBorrow and testOnReturn make validateObject run on every
	 * borrow and return, so objects whose cache entry has gone are destroyed. For example,
	 * BusinessViewBOPool's defaults give -1 for both, which commons-pool treats as no per-key
	 * limit, and 300 for maxTotal.
	 */
	private void initPoolConfig() {
		Config config = new Config();
		config.maxIdle=config.maxActive = getMaxActiveSetting();
		config.maxTotal=getMaxTotalSetting();
		
		config.testOnBorrow=true;
		config.testOnReturn=true;
		setConfig(config);
	}

	protected abstract int getMaxActiveSetting();
	protected abstract int getMaxTotalSetting();
	
	/**
	 * Hooks called by DefaultDAOChangeListener after the resource's key has been cleaned. Here
	 * they do nothing.
	 */
	protected synchronized void updateResource(IResource resource){
		
	}
	protected synchronized void deleteResource(IResource resource){
		
	}
	
	/**
	 * Diagnostic print. ok is true when the base pool's idle count equals the sum of the per-key
	 * idle lists.
	 */
	protected void printBorrowList(String s){
		int idle=getNumIdle();
		int totalPoolMap=getPoolMapTotal();
		boolean ok=(idle==totalPoolMap);
		System.out.println(s+"\ttotalActive:"+getNumActive()+"\ttotalIdle:"+idle+"\tpoolMap:"+poolMap.size()+"\tpoolMapTotal:"+totalPoolMap+"\t"+ok);
	}
	
	private int getPoolMapTotal(){
		int ret=0;
		// Iterates over a copy of the map. Each value is a key's idle list, read as a LinkedList.
		Map m=new HashMap(poolMap);
		for(Object lst:m.values()){
			LinkedList list=(LinkedList)lst;
			ret+=list.size();
		}
		return ret;
	}
	
	/**
	 * The entry has no request, so onEndRequest never returns this object. It comes back on an
	 * explicit return or when its session is destroyed.
	 */
	public synchronized Object borrowSessionObject(Object key){
		try {
			Object value = super.borrowObject(key);
			MyEntry entry=new MyEntry(key, value, GaltaNorModule.getInstance().getStateModule().getSession().getId(), null);
			borrowList.add(entry);
			return value;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}
	
	/**
	 * Within one request, repeat calls for a key return the cached instance and add no new borrow
	 * entry. The object is returned when the request ends.
	 */
	public synchronized Object borrowRequestObject(Object key){
		try {
			Object value=getRequestObject(key);
			if(value!=null)return value;
			
			value = super.borrowObject(key);
			
			MyEntry entry=new MyEntry(key, value, GaltaNorModule.getInstance().getStateModule().getSession().getId(), GaltaNorModule.getInstance().getStateModule().getRequest());
			borrowList.add(entry);
			putRequestObject(key, value);
			return value;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}
	
	/**
	 * If the key has no idle list but does have a cache entry, only the cache entry is removed,
	 * and the removal listener does the rest. Otherwise this destroys the key's idle objects,
	 * marks every borrowed object for the key, and drops the request-cached instance.
	 */
	public synchronized void cleanInvalidateObjects(Object key){
		try {
			String cacheIdentity=bofPoolFactory.getCacheIdentity(key);
			if(key!=null&&cacheIdentity!=null&&poolMap.get(key)==null){
				// removing the cache entry fires notifyElementRemoved, which calls back here
				if(bofPoolFactory.getPoolCache().get(cacheIdentity)!=null){
					bofPoolFactory.getPoolCache().remove(cacheIdentity);
					// The identity is dropped only after the cache removal, so the removal
					// listener can still map it back to its key.
					bofPoolFactory.getCacheIdentity2KeyMap().remove(cacheIdentity);
					return;
				}
			}
			// Destroys idle objects through the factory's destroyObject, which also removes their
			// identity and cache entries.
			super.clear(key);
			for(int i=borrowList.size()-1;i>=0;i--){
				MyEntry entry=borrowList.get(i);
				if(entry.getKey().equals(key)){
					toBeInvalidateObjectList.add(entry.getValue());
				}
			}
			
			// Makes the next borrowRequestObject in this request borrow a fresh object instead of
			// the stale one.
			getRequestObjectMap().remove(key);
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}
	
	/**
	 * Cleans each document that refers to the resource's catalog element and passes the type
	 * filters, then the element's own id. If the element is not found, nothing happens. Each
	 * cleanup takes the pool lock separately.
	 */
	public void cleanInvalidateObjects(IResource resource,List<String> filters){
		CatalogElement elem=CatalogTreeModule.getInstance().getCatalogElementById(resource.getId());
		if(elem==null)return;
		CategoryResource categoryResource=new CategoryResource(elem.getId(), elem.getName(), elem.getAlias(),elem.getDesc(), elem.getType());
		List<IDocument> docs=GaltaNorModule.getInstance().getMetadataModule().searchByReferenced(categoryResource,filters);
		if(docs!=null){
			for(IDocument doc:docs){
				cleanInvalidateObjects(doc.getId());
			}
		}
		cleanInvalidateObjects(categoryResource.getId());
	}

	class DefaultSessionCleaner implements IBofHttpSessionListener{
		public void sessionCreated(HttpSession session) {}
		/**
		 * Runs on GaltaNorModule's executor rather than in the session-destroy callback. The
		 * returns then happen under this pool's lock on that thread.
		 */
		public void sessionDestroyed(final HttpSession session) {
			GaltaNorModule.sessionDestroyService.submit(new Runnable() {
				public void run() {
					BaseBofObjectPool.this.onSessionDestroyed(session);
				}
			});
		}
	}
	
	class DefaultRequestCleaner implements IRequestListener{

		public void doEndRequest(Object request) {
			BaseBofObjectPool.this.onEndRequest(request);
		}

		public void doStartRequest(Object request) {
			
		}
	}
	
	/**
	 * The resource's key is cleaned before the subclass hook runs, for both delete and update.
	 */
	class DefaultDAOChangeListener implements IObjectPoolChangeListener{

		public synchronized void delete(Object object) {
			if(object instanceof IResource){
				IResource rs=(IResource)object;
				BaseBofObjectPool.this.cleanInvalidateObjects(rs.getId());
				BaseBofObjectPool.this.deleteResource(rs);
			}
		}

		public synchronized void update(Object object) {
			if(object instanceof IResource){
				IResource rs=(IResource)object;
				BaseBofObjectPool.this.cleanInvalidateObjects(rs.getId());
				BaseBofObjectPool.this.updateResource(rs);
			}
		}
	}
	
	/**
	 * Walks backwards because returnObject removes entries from borrowList. returnObject rebuilds
	 * its lookup entry from the state module's current session and request, not from this entry.
	 */
	public synchronized void onSessionDestroyed(HttpSession session){
		for(int i=borrowList.size()-1;i>=0;i--){
			MyEntry entry=borrowList.get(i);
			if(entry.getSessionId().equals(session.getId())){
				try {
					returnObject(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
				}
			}
		}
	}
	/**
	 * Borrows made by borrowSessionObject have a null request and are skipped here.
	 */
	public synchronized void onEndRequest(Object request){
		for(int i=borrowList.size()-1;i>=0;i--){
			MyEntry entry=borrowList.get(i);
			if(entry.getRequest()!=null&&entry.getRequest().equals(request)){
				try {
					returnObject(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
				}
			}
		}
	}
}
