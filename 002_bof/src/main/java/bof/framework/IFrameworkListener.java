package bof.framework;

/**
 * Called once every module has been activated.
 */
public interface IFrameworkListener {
	void afterStartup();
}
