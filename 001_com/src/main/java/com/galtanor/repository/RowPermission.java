/*
 * Holds one row-level permission rule for a table: a priority, an on/off flag, a filter expression
 * and an apply-range definition, each as plain fields.
 */
package com.galtanor.repository;

/**
 * 表的行权限
 */
public class RowPermission {
	private String id;
	private BasicTable table;
	/**
	 * Lower value wins: RowPermissionDAO.getByTableId returns the enabled rule with the smallest
	 * priority.
	 */
	private int priority;
	/**
	 * getByTableId considers only rules with this flag set to true.
	 */
	private boolean isApplicable;
	private String expression;
	private String applyRangeDefine;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BasicTable getTable() {
		return table;
	}

	public void setTable(BasicTable table) {
		this.table = table;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean getIsApplicable() {
		return isApplicable;
	}

	public void setIsApplicable(boolean isApplicable) {
		this.isApplicable = isApplicable;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getApplyRangeDefine() {
		return applyRangeDefine;
	}

	public void setApplyRangeDefine(String applyRangeDefine) {
		this.applyRangeDefine = applyRangeDefine;
	}
}
