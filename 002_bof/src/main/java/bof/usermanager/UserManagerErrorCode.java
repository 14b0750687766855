/*
 * Each constant carries the message that getMsg returns, for the failures UserService raises
 * through BOFException.
 */
package bof.usermanager;

import bof.IErrorCode;

/**
 * Error codes of the user manager.
 */
public enum UserManagerErrorCode implements IErrorCode {
	LOGIN_FAILED("用户名或密码错误"),
	USER_NOT_FOUND("用户不存在"),
	USER_EXISTS("用户名已存在"),
	GROUP_NOT_FOUND("用户组不存在"),
	GROUP_EXISTS("用户组名已存在"),
	ROLE_NOT_FOUND("角色不存在"),
	ROLE_EXISTS("角色名已存在");

	private final String msg;

	private UserManagerErrorCode(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
