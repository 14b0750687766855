/*
 * Holds a database connection definition: names, credentials, driver class and type, URL, charset,
 * maximum connection count, validation query settings, isolation level and authentication type,
 * plus its tables and procedures. Besides IResource it implements IDataSource and IConnectionInfo,
 * and its dynamic user, dynamic password and pool name getters read the same stored fields, so one
 * object serves both as a persisted record and as connection settings.
 */
package com.galtanor.repository;

import bof.connectionpool.IConnectionInfo;
import bof.oltp.IDataSource;
import bof.repository.IResource;
import bof.util.DBType;
import java.util.List;

/**
 * 数据源（数据库连接）
 */
public class DataSource implements IDataSource, IConnectionInfo, IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String user;
	private String password;
	private DBType driverType;
	private String driver;
	private String url;
	private String dbCharset;
	/**
	 * The int fields read 0 when never set; no range is checked in this class.
	 */
	private int maxConnection;
	private String validationQuery;
	private int validationQueryMethod;
	private int transactionIsolation;
	private String authenticationType;
	private List<BasicTable> tables;
	private List<BasicProcedure> procedures;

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
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getValidationQueryMethod() {
		return validationQueryMethod;
	}

	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect this data source.
	 */
	public List<BasicTable> getTables() {
		return tables;
	}

	public void setTables(List<BasicTable> tables) {
		this.tables = tables;
	}

	public List<BasicProcedure> getProcedures() {
		return procedures;
	}

	public void setProcedures(List<BasicProcedure> procedures) {
		this.procedures = procedures;
	}

	/**
	 * Returns the same stored user as getUser; nothing varies it per call.
	 */
	public String getDynamicUser() {
		return user;
	}

	/**
	 * Returns the stored password, the same value as getPassword.
	 */
	public String getDynamicPassword() {
		return password;
	}

	/**
	 * The pool name is the data source name, so renaming a source changes its pool name, and two
	 * sources sharing a name share one pool name.
	 */
	public String getPoolName() {
		return name;
	}
}
