/*
 * Thin wrapper that reads the table and the expression straight from the wrapped RowPermission.
 * Each getApplyRange call parses the stored definition again and returns a new
 * RowPermissionApplyRange.
 */
package com.galtanor.client.permission;

import bof.util.StringUtil;

import com.galtanor.repository.BasicTable;
import com.galtanor.repository.RowPermission;

/**
 * 表的行权限：表、条件表达式和适用范围。
 */
public class RowPermissionBO {
	private final RowPermission rowPermission;

	public RowPermissionBO(RowPermission rowPermission) {
		this.rowPermission = rowPermission;
	}

	public BasicTable getTable() {
		return rowPermission.getTable();
	}

	public String getExpression() {
		return rowPermission.getExpression();
	}

	/**
	 * 适用范围，没有定义时返回null。
	 */
	public RowPermissionApplyRange getApplyRange() {
		String define = rowPermission.getApplyRangeDefine();
		return StringUtil.isNullOrEmpty(define) ? null : new RowPermissionApplyRange(define);
	}
}
