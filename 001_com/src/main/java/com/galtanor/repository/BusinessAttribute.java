/*
 * Holds one attribute of a business object: its names, value type, format string, expression,
 * condition, grouping and SQL-building flags, plus links to its owning object, data source and
 * theme. It satisfies IField through its id, name, alias and data type getters. CommonDAO wraps a
 * loaded instance in BusinessAttributeBO when an id matches neither a table field nor a procedure
 * field.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import bof.util.ValueType;
import com.galtanor.util.TakePartInGroup;

/**
 * 业务对象的属性
 */
public class BusinessAttribute implements IResource, IField {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private String dataFormat;
	private String expressionText;
	private String condition;
	private TakePartInGroup isInGroup;
	private boolean isBuildSql;
	/**
	 * The owning object; BusinessAttributeDAO filters on the path object.id, so renaming this
	 * property breaks that query.
	 */
	private BusinessObject object;
	private DataSource dataSource;
	private BusinessTheme theme;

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

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expressionText) {
		this.expressionText = expressionText;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public TakePartInGroup getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(TakePartInGroup isInGroup) {
		this.isInGroup = isInGroup;
	}

	/**
	 * Because the accessor is named getIsBuildSql rather than isBuildSql, bean-style tools see a
	 * property called isBuildSql, and renaming the accessor changes that property name. An unset
	 * flag reads false.
	 */
	public boolean getIsBuildSql() {
		return isBuildSql;
	}

	public void setIsBuildSql(boolean isBuildSql) {
		this.isBuildSql = isBuildSql;
	}

	public BusinessObject getObject() {
		return object;
	}

	public void setObject(BusinessObject object) {
		this.object = object;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public BusinessTheme getTheme() {
		return theme;
	}

	public void setTheme(BusinessTheme theme) {
		this.theme = theme;
	}
}
