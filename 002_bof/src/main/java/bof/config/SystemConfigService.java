/*
 * Registers SystemConfig with the DAO module when activated, then answers every lookup through the
 * current session. A single setting is read by key with Session.get. The full list comes from a
 * Criteria query sorted by key.
 */
package bof.config;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Order;

import bof.framework.IModule;
import bof.repository.IDAOModule;

/**
 * Reads the settings from the repository through the DAO module's current session.
 */
public class SystemConfigService implements ISystemConfigService, IModule {
	private IDAOModule daoModule;

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void activate() {
		// Lookups depend on this registration having been made during activation.
		daoModule.addPOJOClass(SystemConfig.class);
	}

	public ISystemConfig getSystemConfig(String key) {
		return (ISystemConfig) daoModule.getSession().get(SystemConfig.class, key);
	}

	public String getValue(String key) {
		ISystemConfig config = getSystemConfig(key);
		// A setting that is not stored yields null rather than an exception.
		return config == null ? null : config.getValue();
	}

	@SuppressWarnings("unchecked")
	public List<ISystemConfig> getSystemConfigs() {
		// Copies the query result into a new list typed to the interface.
		return new ArrayList<ISystemConfig>(daoModule.getSession()
				.createCriteria(SystemConfig.class).addOrder(Order.asc("key")).list());
	}
}
