/*
 * Plain enum with two constants; BASIC_TABLE has ordinal 0 and BUSINESS_VIEW ordinal 1.
 */
package com.galtanor.util;

/**
 * 可作为查询来源的表的种类。
 */
public enum TableType {
	BASIC_TABLE, BUSINESS_VIEW
}
