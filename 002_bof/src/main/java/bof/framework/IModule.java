package bof.framework;

/**
 * A module of the framework, activated once at start-up after its collaborators are injected.
 */
public interface IModule {
	void activate();
}
