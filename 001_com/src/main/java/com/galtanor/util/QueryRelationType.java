/*
 * Two bare constants with nothing beyond the standard enum methods.
 */
package com.galtanor.util;

/**
 * 查询在业务视图中的角色：主查询或子查询。
 */
public enum QueryRelationType {
	MAIN, SUB
}
