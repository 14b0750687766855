package com.galtanor.expression;

/**
 * 字符串参数值, 可带单引号
 */
public class StrValue extends ParamValue {
	private String value;

	public StrValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
