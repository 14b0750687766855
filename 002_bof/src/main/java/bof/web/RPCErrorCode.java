package bof.web;

import bof.IErrorCode;

/**
 * Error codes of the RPC servlet.
 */
public enum RPCErrorCode implements IErrorCode {
	SERVICE_NOT_FOUND("服务不存在"),
	METHOD_NOT_FOUND("服务方法不存在");

	private final String msg;

	private RPCErrorCode(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
