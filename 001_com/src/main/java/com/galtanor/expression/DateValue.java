package com.galtanor.expression;

/**
 * 日期参数值, 格式yyyy-MM-dd、HH
 */
public class DateValue extends ParamValue {
	private String value;

	public DateValue(String value) {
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
