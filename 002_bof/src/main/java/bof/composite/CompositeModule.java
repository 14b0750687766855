/*
 * Clears the session cache through the injected DAO module and holds a single
 * ClearPoolCacheService for callers.
 */
package bof.composite;

import org.hibernate.Session;

import bof.repository.IDAOModule;

/**
 * ICompositeModule 的实现。
 */
public class CompositeModule implements ICompositeModule {

	private final ClearPoolCacheService clearPoolCacheService = new ClearPoolCacheService();

	private IDAOModule daoModule;

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public ClearPoolCacheService getClearPoolCacheService() {
		return clearPoolCacheService;
	}

	public void clearCache() {
		Session session = daoModule.getSession();
		// Flushing before clearing writes pending changes; otherwise clear would discard them when
		// the session drops its objects.
		session.flush();
		session.clear();
	}
}
