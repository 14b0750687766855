/*
 * Mutable column description read by SQLHelper. Length matters only for types mapped to VARCHAR,
 * and any value of zero or less, including the default -1, becomes 255.
 */
package com.galtanor.uniondata;

import bof.util.ValueType;

/**
 * 临时表的一个字段：名称、别名、数据类型和长度（-1 表示不指定长度）。
 */
public class DBField {
	private String name;
	private String alias;
	private ValueType dataType;
	private int length = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
