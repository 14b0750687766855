/*
 * Hands out JDBC connections. getConnection(id) first returns a connection the provider keeps for
 * that id. Otherwise it looks up the settings and borrows from a Pool keyed by url, user and
 * password. A Pool caps active connections at the configured maximum, reuses idle connections that
 * pass a validity check and opens new ones through DriverManager. Each borrowed connection is
 * wrapped in a proxy whose close returns it to the Pool.
 */
package bof.connectionpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import bof.util.StringUtil;

/**
 * JDBC connection pool: one pool of idle connections per database (url, user and password). Closing
 * a connection it gives out puts the connection back.
 */
public class ConnectionPool {

	private static final Logger log = Logger.getLogger(ConnectionPool.class);

	private static final ConnectionPool instance = new ConnectionPool();

	/**
	 * Must be set before getConnection(id) is called; it supplies kept connections and settings by
	 * id.
	 */
	private IConnectionInfoProvider provider;

	/**
	 * Guarded by synchronizing on the map itself; each Pool guards its own state with its own
	 * monitor.
	 */
	private final Map<String, Pool> pools = new HashMap<String, Pool>();

	public static ConnectionPool getInstance() {
		return instance;
	}

	public void setProvider(IConnectionInfoProvider provider) {
		this.provider = provider;
	}

	/**
	 * The connection kept for the id (a transaction), else one from the pool of the id's settings.
	 */
	public Connection getConnection(String id) throws Exception {
		// A kept connection is returned without this pool's proxy, so closing it does not go back
		// into any Pool.
		Connection kept = provider.getKeepConnection(id);
		if (kept != null) {
			return kept;
		}
		IConnectionInfo info = provider.getConnectionInfo(id);
		if (info == null) {
			throw new SQLException("没有找到连接池配置: " + id);
		}
		return getConnection(info);
	}

	public Connection getConnection(IConnectionInfo info) throws Exception {
		// Settings with the same url, user and password share one Pool even if other fields
		// differ. The maximum is read from the settings passed to each borrow.
		String key = info.getUrl() + "|" + info.getUser() + "|" + info.getPassword();
		Pool pool;
		synchronized (pools) {
			pool = pools.get(key);
			if (pool == null) {
				// The driver class is loaded only when its Pool is first created.
				if (!StringUtil.isNullOrEmpty(info.getDriver())) {
					Class.forName(info.getDriver());
				}
				pool = new Pool();
				pools.put(key, pool);
			}
		}
		// Borrowing happens outside the map lock, so a caller blocked on one Pool does not hold up
		// the others.
		return pool.borrow(info);
	}

	private static class Pool {

		private final LinkedList<Connection> idle = new LinkedList<Connection>();

		private int active;

		synchronized Connection borrow(IConnectionInfo info) throws SQLException, InterruptedException {
			// A positive maximum blocks callers while the cap is reached and nothing is idle; 0 or
			// less means no limit. Example: with max 5, active 5 and no idle connection, the
			// caller waits until giveBack calls notifyAll.
			while (info.getMaxConnection() > 0 && active >= info.getMaxConnection() && idle.isEmpty()) {
				wait();
			}
			Connection conn = null;
			// Takes the oldest idle connection first, closing and skipping invalid ones until one
			// passes or none are left.
			while (conn == null && !idle.isEmpty()) {
				conn = idle.removeFirst();
				if (!isValid(conn, info)) {
					close(conn);
					conn = null;
				}
			}
			if (conn == null) {
				conn = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
				// A positive isolation level is applied; 0 keeps the driver's default.
				if (info.getTransactionIsolation() > 0) {
					conn.setTransactionIsolation(info.getTransactionIsolation());
				}
			}
			active++;
			return wrap(conn);
		}

		synchronized void giveBack(Connection conn) {
			// The count is decremented even when the connection turns out closed or broken, so the
			// slot is freed.
			active--;
			try {
				if (!conn.isClosed()) {
					// Uncommitted work is rolled back and autocommit restored before the
					// connection can be reused.
					if (!conn.getAutoCommit()) {
						conn.rollback();
						conn.setAutoCommit(true);
					}
					idle.addLast(conn);
				}
			} catch (SQLException e) {
				// Any failure while checking or resetting closes the connection instead of pooling
				// it.
				close(conn);
			}
			notifyAll();
		}

		private boolean isValid(Connection conn, IConnectionInfo info) {
			try {
				if (conn.isClosed()) {
					return false;
				}
				// The validation query runs only when it is set and the method value is 0;
				// otherwise only isClosed is checked.
				if (!StringUtil.isNullOrEmpty(info.getValidationQuery()) && info.getValidationQueryMethod() == 0) {
					Statement st = conn.createStatement();
					try {
						st.execute(info.getValidationQuery());
					} finally {
						st.close();
					}
				}
				return true;
			} catch (SQLException e) {
				log.warn("连接已失效: " + e.getMessage());
				return false;
			}
		}

		private void close(Connection conn) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.warn(e.getMessage());
			}
		}

		private Connection wrap(final Connection conn) {
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, new InvocationHandler() {
				// Per-proxy flag, so a second close is ignored and cannot return the connection
				// twice.
				private boolean closed;

				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					String name = method.getName();
					if (name.equals("close")) {
						if (!closed) {
							closed = true;
							giveBack(conn);
						}
						return null;
					}
					if (name.equals("isClosed")) {
						// Reports closed after the proxy's close, even though the real connection
						// may still be open in the pool.
						return closed || conn.isClosed();
					}
					if (closed) {
						throw new SQLException("连接已关闭");
					}
					try {
						return method.invoke(conn, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection exception so callers see the exception the real
						// connection threw.
						throw e.getCause();
					}
				}
			});
		}
	}
}
