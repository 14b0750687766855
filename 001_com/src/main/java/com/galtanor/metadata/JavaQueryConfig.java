/*
 * Holds one name, alias and value triple as a plain mutable bean; every field starts null and the
 * setters store whatever they are passed.
 */
package com.galtanor.metadata;

/**
 * Java查询数据源的一项配置: 名称、别名和值
 */
public class JavaQueryConfig {
	private String name;
	private String alias;
	private String value;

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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
