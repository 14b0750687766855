/*
 * Unchecked, so callers of ClientConnector need not declare it; it carries a message and, if there
 * is one, the underlying cause.
 */
package bof.sdk;

/**
 * 远程调用失败：服务器返回错误或通讯出错
 */
public class RemoteException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
