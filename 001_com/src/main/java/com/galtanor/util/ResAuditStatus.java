/*
 * Three bare constants holding no data of their own.
 */
package com.galtanor.util;

/**
 * 资源审核状态：待审核、审核通过、审核不通过。
 */
public enum ResAuditStatus {
	WAITING, PASSED, NOPASS
}
