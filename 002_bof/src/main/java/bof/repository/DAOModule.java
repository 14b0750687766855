/*
 * Builds one Hibernate configuration, registers persistent classes in it, and gives each thread a
 * unit of work: a session opened on its own pooled JDBC connection with auto-commit off, kept in a
 * thread-local until doCommit or doRollback closes both. activate reads the connection settings
 * and must run before any session is opened. addPOJOClass drops the cached session factory so that
 * the next use rebuilds it with the new mapping. afterStartup builds the factory, which updates
 * tables from the mappings, and then runs the repository upgrade. Update and delete events are
 * queued per thread during a flush and passed to the pool listeners only after the flush ends.
 */
package bof.repository;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.connectionpool.DefaultConnectionInfo;
import bof.framework.IFramework;
import bof.framework.IFrameworkAware;
import bof.framework.IFrameworkListener;
import bof.framework.IModule;
import bof.framework.IShutdownHook;
import bof.util.CommonErrorCode;
import bof.util.XmlUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.w3c.dom.Element;

/**
 * 资源库模块（Hibernate）。连接配置取自框架配置文档根元素下的repository元素，
 * 其属性id、name、driverType、driver、url、user、password；url中的${名称}或${名称:缺省值}以系统属性替换。
 */
public class DAOModule implements IDAOModule, IModule, IFrameworkAware, IFrameworkListener, IShutdownHook {
	private static final Logger log = Logger.getLogger(DAOModule.class);
	/**
	 * Group 1 is the property name and group 3 the optional default; for "${data.dir:./data}",
	 * group 1 is "data.dir" and group 3 is "./data".
	 */
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}:]+)(:([^}]*))?\\}");
	/**
	 * Created eagerly; the constructor is protected, so code outside the package gets this shared
	 * module through getInstance.
	 */
	private static final DAOModule instance = new DAOModule();

	private IFramework framework;
	private Repository repository;
	private final Configuration configuration = new Configuration();
	private SessionFactory sessionFactory;
	/**
	 * The open session of the current thread's unit; it is null between units.
	 */
	private final ThreadLocal<Session> currentSession = new ThreadLocal<Session>();
	/**
	 * Copy-on-write lets listeners register while flush is iterating over them.
	 */
	private final List<IObjectPoolChangeListener> listeners = new CopyOnWriteArrayList<IObjectPoolChangeListener>();
	// 刷新中改动/删除的对象, 刷新结束后才通知监听者(监听者会读库, 刷新中读库会破坏Hibernate会话)
	private final ThreadLocal<List<Object[]>> changed = new ThreadLocal<List<Object[]>>() {
		// Every thread starts with an empty queue, and endUnit removes it so the next unit starts
		// empty as well.
		protected List<Object[]> initialValue() {
			return new ArrayList<Object[]>();
		}
	};

	public static DAOModule getInstance() {
		return instance;
	}

	protected DAOModule() {
		// One notifier takes both update and delete events; the listeners have to be set before
		// the factory is built, or the events are not captured.
		ChangeNotifier notifier = new ChangeNotifier();
		configuration.getEventListeners().setPostUpdateEventListeners(new PostUpdateEventListener[] { notifier });
		configuration.getEventListeners().setPostDeleteEventListeners(new PostDeleteEventListener[] { notifier });
		configuration.addResource("bof/repository/RepositoryVersion.hbm.xml", DAOModule.class.getClassLoader());
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public void activate() {
		// The repository element sits directly under the root of the framework configuration
		// document, and loadObject fills the connection settings from it.
		Element element = XmlUtility.getChildElementByTagName(
				framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "repository");
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		XmlUtility.loadObject(element, info);
		Matcher m = PROPERTY.matcher(info.getUrl());
		StringBuffer url = new StringBuffer();
		// Unset property without a default: the whole placeholder is kept as it is. With data.dir
		// unset, "jdbc:h2:${data.dir:./data}/bof" becomes "jdbc:h2:./data/bof"; quoteReplacement
		// keeps any $ or \ in a property value literal.
		while (m.find()) {
			m.appendReplacement(url, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group(3) == null ? m.group(0) : m.group(3))));
		}
		m.appendTail(url);
		info.setUrl(url.toString());
		repository = new Repository(info);

		configuration.setProperty(Environment.DRIVER, info.getDriver());
		configuration.setProperty(Environment.URL, info.getUrl());
		configuration.setProperty(Environment.USER, info.getUser());
		// An absent password is set as an empty string, not as null.
		configuration.setProperty(Environment.PASS, info.getPassword() == null ? "" : info.getPassword());
		// "update" makes the factory build alter tables to match the mappings without dropping
		// existing data.
		configuration.setProperty(Environment.HBM2DDL_AUTO, "update");
		log.info("repository: " + info.getUrl());
	}

	public synchronized void addPOJOClass(Class<?> clazz) {
		configuration.addClass(clazz);
		// Forces the next getSessionFactory call to rebuild so the new class is mapped; a factory
		// already handed out is not rebuilt by this.
		sessionFactory = null;
	}

	public Repository getRepository() {
		return repository;
	}

	/**
	 * 载入类（函数等扩展类）
	 */
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// The context class loader is preferred so that extension classes are visible; this
		// module's loader is the fallback when it is null. Class initializers run on load.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return Class.forName(className, true, loader == null ? DAOModule.class.getClassLoader() : loader);
	}

	/**
	 * Synchronized, like addPOJOClass and shutdown, so concurrent first callers build only one
	 * factory and never see it while it is being reset.
	 */
	private synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = configuration.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * 所有持久类登记之后：按映射更新表结构，再升级资源库
	 */
	public void afterStartup() {
		// Building the factory first applies the schema update, so t_version exists before the
		// upgrader reads it.
		getSessionFactory();
		Connection conn = openConnection();
		try {
			Upgrader.upgrade(conn, repository.getDatabaseType());
		} finally {
			// The upgrade connection is separate from any session and is closed even when the
			// upgrade throws.
			close(conn);
		}
	}

	private Connection openConnection() {
		try {
			Connection conn = ConnectionPool.getInstance().getConnection(repository.getConnectionInfo());
			// Auto-commit is off so that doCommit and doRollback decide the outcome of the whole
			// unit; any failure to get the connection is reported as SQL_ERROR.
			conn.setAutoCommit(false);
			return conn;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.SQL_ERROR, e);
		}
	}

	private void close(Connection conn) {
		try {
			// A close failure is only logged so that it does not hide the result of commit,
			// rollback or upgrade.
			conn.close();
		} catch (SQLException e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Opened lazily on the first call in a thread, on a fresh pooled connection; later calls in
	 * the same thread get the same session until endUnit.
	 */
	public Session getSession() {
		Session session = currentSession.get();
		if (session == null) {
			SessionFactory factory = getSessionFactory();
			session = factory.openSession(openConnection());
			currentSession.set(session);
		}
		return session;
	}

	@SuppressWarnings("deprecation")
	public Connection getConnection() {
		Session session = getSession();
		// Flushing first lets plain JDBC on the returned connection see changes still pending in
		// the session, inside the same transaction.
		flush(session);
		return session.connection();
	}

	@SuppressWarnings("deprecation")
	public void doCommit() {
		Session session = currentSession.get();
		// If no session was opened on this thread, there is nothing to commit and the call does
		// nothing.
		if (session == null) {
			return;
		}
		Connection conn = session.connection();
		try {
			// The flush comes before the commit so pending session writes are part of the
			// transaction and the listeners are notified; endUnit runs even if the flush or commit
			// throws.
			flush(session);
			conn.commit();
		} catch (SQLException e) {
			throw new BOFException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			endUnit(session, conn);
		}
	}

	@SuppressWarnings("deprecation")
	public void doRollback() {
		Session session = currentSession.get();
		if (session == null) {
			return;
		}
		Connection conn = session.connection();
		try {
			// There is no flush, so queued changes are dropped by endUnit and the listeners never
			// hear about rolled-back work.
			conn.rollback();
		} catch (SQLException e) {
			throw new BOFException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			endUnit(session, conn);
		}
	}

	private void flush(Session session) {
		// Session flush fires ChangeNotifier, filling this thread's queue before it is drained
		// below.
		session.flush();
		List<Object[]> list = changed.get();
		while (!list.isEmpty()) {
			// Each entry is removed before it is dispatched, so every change goes to each listener
			// once, and entries added while dispatching are picked up by the same loop.
			Object[] change = list.remove(0);
			for (IObjectPoolChangeListener listener : listeners) {
				// An identity comparison is enough because the notifier stores only the
				// Boolean.TRUE and Boolean.FALSE constants.
				if (change[1] == Boolean.TRUE) {
					listener.delete(change[0]);
				} else {
					listener.update(change[0]);
				}
			}
		}
	}

	private void endUnit(Session session, Connection conn) {
		// The thread-locals are cleared first, so even if the close fails the thread never reuses
		// a closed session or stale changes.
		currentSession.remove();
		changed.remove();
		try {
			session.close();
		} finally {
			close(conn);
		}
	}

	public void registerObjectPoolChangeListener(IObjectPoolChangeListener listener) {
		listeners.add(listener);
	}

	public synchronized void shutdown() {
		// After this, a later getSession builds a new factory from the same configuration.
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}

	/**
	 * An inner class, so it writes to this module's per-thread queue; events fire while the
	 * flushing thread runs, so changes go into the queue of the unit being flushed.
	 */
	private class ChangeNotifier implements PostUpdateEventListener, PostDeleteEventListener {
		private static final long serialVersionUID = 1L;

		public void onPostUpdate(PostUpdateEvent event) {
			// FALSE marks an update.
			changed.get().add(new Object[] { event.getEntity(), Boolean.FALSE });
		}

		public void onPostDelete(PostDeleteEvent event) {
			// TRUE marks a delete.
			changed.get().add(new Object[] { event.getEntity(), Boolean.TRUE });
		}
	}
}
