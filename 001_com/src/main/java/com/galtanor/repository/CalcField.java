/*
 * Holds a calculated field owned by a data source: names, value type, format string, grouping
 * setting, SQL-building flag, condition and expression. It implements IField through its id, name,
 * alias and data type getters, so it can be passed wherever table fields or business attributes
 * are handled as IField.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import bof.util.ValueType;
import com.galtanor.util.TakePartInGroup;

/**
 * 数据源的计算字段
 */
public class CalcField implements IResource, IField {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String dataFormat;
	private ValueType dataType;
	private DataSource dataSource;
	private TakePartInGroup isInGroup;
	private boolean isBuildSql;
	private String condition;
	/**
	 * Named expression here but expressionText in BusinessAttribute, and IField exposes neither,
	 * so code reading the expression must work with the concrete class.
	 */
	private String expression;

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

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public TakePartInGroup getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(TakePartInGroup isInGroup) {
		this.isInGroup = isInGroup;
	}

	/**
	 * The getIsBuildSql name makes bean-style tools see a property called isBuildSql; an unset
	 * value reads false.
	 */
	public boolean getIsBuildSql() {
		return isBuildSql;
	}

	public void setIsBuildSql(boolean isBuildSql) {
		this.isBuildSql = isBuildSql;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
