package bof.framework;

/**
 * The running framework: its configuration document and its modules by name.
 */
public interface IFramework {
	FrameworkConfiguration getFrameworkConfiguraion();

	Object getModule(String name);

	boolean isServerStartupSucceed();
}
