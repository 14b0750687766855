package com.galtanor.expression;

import java.util.List;

/**
 * 多维成员集合参数值
 */
public class MemberSetValue extends ParamValue {
	private List<String> value;

	public MemberSetValue(List<String> value) {
		this.value = value;
	}

	@Override
	public List<String> getValue() {
		return value;
	}
}
