/*
 * Mutable bean with getters and setters only. All six values are strings and stay null until set,
 * so the operators, the values and the groupType name are neither checked nor converted here.
 */
package com.galtanor.client.simplereport;

/**
 * 字段自定义过滤条件：两个条件及其组合方式（ConditionGroupType 的名称）。
 */
public class CustomFilterDataBean {
	private String fieldId;
	private String operator1;
	private String value1;
	private String groupType;
	private String operator2;
	private String value2;

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getOperator1() {
		return operator1;
	}

	public void setOperator1(String operator1) {
		this.operator1 = operator1;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getOperator2() {
		return operator2;
	}

	public void setOperator2(String operator2) {
		this.operator2 = operator2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
