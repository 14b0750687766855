/*
 * Relays container session events to a list of IBofHttpSessionListener objects, with
 * SessionManager registered first by the static initializer. It also runs one shared SessionThread
 * from application start until shutdown. The list and the thread are static, so every instance of
 * this class shares them.
 */
package bof.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import bof.framework.IFramework;
import bof.oltp.GaltaNorModule;

/**
 * The web application's session listener: passes session events on to the registered listeners
 * (the session manager first) and runs the session sampler while the application is up.
 */
public class SessionListener implements HttpSessionListener, ServletContextListener {
	private static final Logger log = Logger.getLogger(SessionListener.class);

	/**
	 * Copy-on-write, so listeners can be registered while events are being delivered without
	 * disturbing a loop that is already running.
	 */
	private static final List<IBofHttpSessionListener> listeners = new CopyOnWriteArrayList<IBofHttpSessionListener>();

	/**
	 * A Thread can be started only once, so contextInitialized must run only once each time this
	 * class is loaded.
	 */
	private static final SessionThread sessionThread = new SessionThread();

	private static final SessionListener instance = new SessionListener();

	static {
		listeners.add(SessionManager.getInstance());
	}

	public static SessionListener getInstance() {
		return instance;
	}

	public static SessionThread getSessionThread() {
		return sessionThread;
	}

	public void registerSessionListener(IBofHttpSessionListener listener) {
		listeners.add(listener);
	}

	public void sessionCreated(HttpSessionEvent event) {
		for (IBofHttpSessionListener listener : listeners)
			listener.sessionCreated(event.getSession());
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		for (IBofHttpSessionListener listener : listeners) {
			try {
				// Each listener's failure is logged and the loop goes on, so one failure does not
				// stop later listeners from being told.
				listener.sessionDestroyed(event.getSession());
			} catch (RuntimeException e) {
				log.error("sessionDestroyed", e);
			}
		}
	}

	/**
	 * Starts the sampler with the interval of the stored session configuration.
	 */
	public void contextInitialized(ServletContextEvent event) {
		IFramework framework = GaltaNorModule.getInstance().getFramework();
		// The sample interval is read only after a successful framework start. Otherwise the
		// thread keeps whatever interval it already has.
		if (framework != null && framework.isServerStartupSucceed()) {
			try {
				sessionThread.setInterval(SessionService.getInstance().getSessionConfig().getSampleinterval());
			} catch (RuntimeException e) {
				log.error("getSessionConfig", e);
			} finally {
				// The configuration read is rolled back in every case, since it only reads.
				GaltaNorModule.getInstance().getDaoModule().doRollback();
			}
		}
		// A daemon thread, so the sampler never keeps the JVM alive on its own.
		sessionThread.setDaemon(true);
		sessionThread.start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		// The interrupt asks the sampler to stop; how it reacts is up to SessionThread.
		sessionThread.interrupt();
	}
}
