/*
 * IConnectionInfo filled in code through setters for id, name, driver type, driver class, url,
 * user and password. Every other value is fixed. Alias, description and pool name all return name,
 * and the dynamic user and password mirror the plain ones. Max connections, validation method and
 * isolation return 0, while charset, validation query and authentication type return null.
 */
package bof.connectionpool;

import bof.util.DBType;

/**
 * Connection settings made in code, e.g. for a connection to a database named by its server and name.
 */
public class DefaultConnectionInfo implements IConnectionInfo {

	private String id;

	private String name;

	private DBType driverType;

	private String driver;

	private String url;

	private String user;

	private String password;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return name;
	}

	public String getDesc() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * ConnectionPool reads 0 as no cap on active connections.
	 */
	public int getMaxConnection() {
		return 0;
	}

	public String getDbCharset() {
		return null;
	}

	/**
	 * With null, ConnectionPool skips the validation query and only checks isClosed.
	 */
	public String getValidationQuery() {
		return null;
	}

	public int getValidationQueryMethod() {
		return 0;
	}

	/**
	 * 0 leaves the driver's default isolation level in place.
	 */
	public int getTransactionIsolation() {
		return 0;
	}

	public String getDynamicUser() {
		return user;
	}

	public String getDynamicPassword() {
		return password;
	}

	public String getAuthenticationType() {
		return null;
	}

	public String getPoolName() {
		return name;
	}
}
