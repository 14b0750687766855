/*
 * Defines a user property as an expression tied to a data source, with a declared value type, plus
 * the usual resource identity fields.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import bof.util.ValueType;

/**
 * 用户属性
 */
public class UserProperty implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Expression text stored as given; this class neither parses nor runs it.
	 */
	private String expression;
	private DataSource dataSource;
	/**
	 * Declared type of the property's value, the same ValueType enum that parameters use.
	 */
	private ValueType dataType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}
}
