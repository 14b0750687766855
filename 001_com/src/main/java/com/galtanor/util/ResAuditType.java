/*
 * Two bare constants with no fields or methods.
 */
package com.galtanor.util;

/**
 * 资源审核的种类：导入审核与查询审核。
 */
public enum ResAuditType {
	IMPORT, QUERY
}
