package bof.framework;

/**
 * Told of the start and the end of every request the state module serves.
 */
public interface IRequestListener {
	void doStartRequest(Object request);

	void doEndRequest(Object request);
}
