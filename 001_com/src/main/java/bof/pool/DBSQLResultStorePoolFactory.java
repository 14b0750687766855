/*
 * Singleton factory for a keyed object pool. Each store is built from its key's business view id
 * and state and closed when the pool destroys it. Activation and passivation do nothing, and keys
 * of other types have no cache identity.
 */
package bof.pool;

import com.galtanor.querydata.store.DBSQLResultStore;

/**
 * 创建池中的 DBSQLResultStore，键为 DBSQLResultStoreKey。
 */
public class DBSQLResultStorePoolFactory extends BaseBofKeyedPoolableObjectFactory {

	private static DBSQLResultStorePoolFactory _instance = new DBSQLResultStorePoolFactory();

	private DBSQLResultStorePoolFactory() {
	}

	public static DBSQLResultStorePoolFactory getInstance() {
		return _instance;
	}

	@Override
	public void activateObject(Object key, Object value) throws Exception {
	}

	@Override
	public void destroyObjectInternal(Object key, Object value) throws Exception {
		((DBSQLResultStore) value).close();
	}

	@Override
	public Object makeObjectInternal(Object key) throws Exception {
		DBSQLResultStoreKey storeKey = (DBSQLResultStoreKey) key;
		// The key must be a DBSQLResultStoreKey, or the cast throws.
		return new DBSQLResultStore(storeKey.bizViewId, storeKey.businessViewState);
	}

	@Override
	public void passivateObject(Object key, Object value) throws Exception {
	}

	@Override
	public String getCacheIdentity(Object key) {
		if (key instanceof DBSQLResultStoreKey) {
			return ((DBSQLResultStoreKey) key).getCacheIdentity();
		}
		return null;
	}
}
