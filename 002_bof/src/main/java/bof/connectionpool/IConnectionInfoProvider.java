package bof.connectionpool;

import java.sql.Connection;

/**
 * Supplies pool settings by name and connections that carry a transaction.
 */
public interface IConnectionInfoProvider {

	/**
	 * 获取连接配置信息
	 * @param name
	 */
	public IConnectionInfo getConnectionInfo(final String name);

	/**
	 * 获取一个带事务的连接
	 * @param poolName 连接池名称
	 */
	public Connection getKeepConnection(String poolName) throws Exception;



}
