package com.galtanor.expression;

import java.util.List;

/**
 * 多选参数值: 各个值及其是否为字符串(在SQL中需加引号)
 */
public class MultiValue extends ParamValue {
	private List<String> values;
	private boolean quoted;

	public MultiValue(List<String> values, boolean quoted) {
		this.values = values;
		this.quoted = quoted;
	}

	public List<String> getValues() {
		return values;
	}

	public boolean isQuoted() {
		return quoted;
	}

	/**
	 * 各值以逗号连接
	 */
	@Override
	public String getValue() {
		StringBuilder buf = new StringBuilder();
		for (String v : values) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(v);
		}
		return buf.toString();
	}
}
