package bof.util;

import bof.IErrorCode;

/**
 * Error codes of the framework.
 */
public enum CommonErrorCode implements IErrorCode {
	UNKOWN_ERROR("未知错误"),
	SQL_ERROR("SQL执行错误"),
	XML_ERROR("XML解析错误"),
	PARAM_TYPE_ERROR("参数类型错误"),
	OBJECT_POOL_ERROR("对象池错误");

	private final String msg;

	private CommonErrorCode(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
