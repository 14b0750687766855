package bof.framework;

/**
 * Called when the framework stops.
 */
public interface IShutdownHook {
	void shutdown();
}
