/*
 * Keeps one Pool per data source id, built lazily on first use from the data source's prefixed
 * tables. getNext moves a table from free to used, and cleanupTempTables moves it back. The class
 * lock guards the map in getPool, and each Pool's monitor guards its lists. Clearing a table runs
 * outside both locks, on a connection taken for that call.
 */
package com.galtanor.client.simplereport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import bof.connectionpool.ConnectionPool;

/**
 * 报表间传递选中行所用临时表的池。每个数据源中预先建好的、名称以 GALTANOR_TMP_ 开头的表
 * （列 col1…）构成该数据源的池；没有这种表的数据源不支持行传递。
 */
public class TempTablePool {
	private static final Logger log = Logger.getLogger(TempTablePool.class);
	private static final String PREFIX = "GALTANOR_TMP_";
	private static final Map<String, Pool> pools = new HashMap<String, Pool>();

	public static boolean isSupportRowTransmit(String dataSourceId) {
		Pool pool = getPool(dataSourceId);
		synchronized (pool) {
			// A data source whose table lookup failed or found no prefixed tables gets an empty
			// pool. That pool stays cached, so the data source keeps reporting no support for as
			// long as the map holds it.
			return !pool.free.isEmpty() || !pool.used.isEmpty();
		}
	}

	public static synchronized Pool getPool(String dataSourceId) {
		Pool pool = pools.get(dataSourceId);
		if (pool == null) {
			pool = new Pool(dataSourceId);
			pools.put(dataSourceId, pool);
		}
		return pool;
	}

	/**
	 * 清空临时表并把它还给池。
	 */
	public static void cleanupTempTables(String tempTableName, String dataSourceId) {
		Pool pool = getPool(dataSourceId);
		// The table is emptied before it re-enters free. A name that is not in used is still
		// cleared but not added, so returning a table twice does not duplicate it in free.
		pool.clear(tempTableName);
		synchronized (pool) {
			if (pool.used.remove(tempTableName)) {
				pool.free.add(tempTableName);
			}
		}
	}

	public static class Pool {
		private final String dataSourceId;
		private final LinkedList<String> free = new LinkedList<String>();
		private final LinkedList<String> used = new LinkedList<String>();

		private Pool(String dataSourceId) {
			this.dataSourceId = dataSourceId;
			Connection conn = null;
			try {
				conn = ConnectionPool.getInstance().getConnection(dataSourceId);
				// In a JDBC name pattern, '%' matches any suffix and each '_' in the prefix
				// matches any single character, hence the case-insensitive startsWith check below.
				ResultSet rs = conn.getMetaData().getTables(null, null, PREFIX + "%", null);
				while (rs.next()) {
					String name = rs.getString("TABLE_NAME");
					if (name.toUpperCase().startsWith(PREFIX) && !free.contains(name)) {
						free.add(name);
					}
				}
				rs.close();
			} catch (Exception e) {
				log.warn("读取数据源的临时表出错:" + dataSourceId, e);
			} finally {
				close(conn);
			}
		}

		/**
		 * 取出一张空的临时表；池中没有空闲的表时，重用最早取出的那张。
		 */
		public String getNext() {
			String name;
			synchronized (this) {
				if (!free.isEmpty()) {
					name = free.removeFirst();
				} else {
					// With every table in use, the oldest handed-out table is taken back and moved
					// to the end. With used [A, B], this returns A and leaves [B, A], and A's
					// current holder loses its rows when it is cleared. A pool with no tables at
					// all throws NoSuchElementException here.
					name = used.removeFirst();
					log.warn("临时表已全部占用，重用临时表:" + name);
				}
				used.addLast(name);
			}
			clear(name);
			return name;
		}

		private void clear(String tempTableName) {
			Connection conn = null;
			try {
				conn = ConnectionPool.getInstance().getConnection(dataSourceId);
				Statement stmt = conn.createStatement();
				// Failures are logged and swallowed, so callers cannot tell whether the table was
				// emptied.
				stmt.executeUpdate("delete from " + tempTableName);
				stmt.close();
			} catch (Exception e) {
				log.warn("清空临时表出错:" + tempTableName, e);
			} finally {
				close(conn);
			}
		}
	}

	private static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				log.warn("关闭连接出错", e);
			}
		}
	}
}
