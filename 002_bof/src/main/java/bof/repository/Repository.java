/*
 * Wraps the repository connection settings; the database type is their driver type.
 */
package bof.repository;

import bof.connectionpool.IConnectionInfo;
import bof.util.DBType;

/**
 * 资源库数据库
 */
public class Repository {
	private final IConnectionInfo connectionInfo;

	/**
	 * Package-private: only code in this package, such as DAOModule.activate, creates it.
	 */
	Repository(IConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public IConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public DBType getDatabaseType() {
		return connectionInfo.getDriverType();
	}
}
