/*
 * Registry and lifecycle driver for modules, kept by name. start makes three passes over a
 * snapshot of the modules in insertion order. The first hands the framework to IFrameworkAware
 * modules, the second activates IModule modules and the third calls
 * IFrameworkListener.afterStartup. It reports success only after all three passes. stop clears
 * that flag, then calls the IShutdownHook modules in reverse order, logging runtime failures and
 * continuing.
 */
package bof.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Holds the modules by name in the order they were added: start() hands them the framework,
 * activates them and then calls afterStartup; stop() calls the shutdown hooks in reverse order.
 */
public class Framework implements IFramework {
	private static final Logger log = Logger.getLogger(Framework.class);

	private final FrameworkConfiguration configuration;

	/**
	 * Insertion order sets the activation order and, reversed, the shutdown order; adding a name
	 * again replaces the module but keeps its original position.
	 */
	private final Map<String, Object> modules = new LinkedHashMap<String, Object>();

	private boolean startupSucceed;

	public Framework(Document document) {
		this.configuration = new FrameworkConfiguration(document);
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return configuration;
	}

	public Object getModule(String name) {
		return modules.get(name);
	}

	public boolean isServerStartupSucceed() {
		return startupSucceed;
	}

	public void addModule(String name, Object module) {
		modules.put(name, module);
	}

	public void start() {
		// A snapshot, so modules added during start are not visited in this run.
		List<Object> list = new ArrayList<Object>(modules.values());
		for (Object module : list) {
			if (module instanceof IFrameworkAware)
				((IFrameworkAware) module).setFramework(this);
		}
		for (Object module : list) {
			if (module instanceof IModule) {
				log.info("activate " + module.getClass().getName());
				((IModule) module).activate();
			}
		}
		for (Object module : list) {
			if (module instanceof IFrameworkListener)
				((IFrameworkListener) module).afterStartup();
		}
		// Stays false if any activate or afterStartup call throws, because the exception
		// propagates before this line.
		startupSucceed = true;
	}

	public void stop() {
		startupSucceed = false;
		List<Object> list = new ArrayList<Object>(modules.values());
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) instanceof IShutdownHook) {
				try {
					((IShutdownHook) list.get(i)).shutdown();
				} catch (RuntimeException e) {
					log.error("shutdown " + list.get(i).getClass().getName(), e);
				}
			}
		}
	}
}
