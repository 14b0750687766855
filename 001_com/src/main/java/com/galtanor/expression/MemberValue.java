package com.galtanor.expression;

/**
 * 多维成员参数值
 */
public class MemberValue extends ParamValue {
	private String value;

	public MemberValue(String value) {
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
