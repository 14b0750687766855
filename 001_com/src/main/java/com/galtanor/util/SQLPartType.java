/*
 * Six bare constants; SQLUnknown keeps its mixed-case spelling in name().
 */
package com.galtanor.util;

/**
 * SQL片段的种类。
 */
public enum SQLPartType {
	SQLSTR, SQLFIELD, SQLTABLE, SQLQUERY, SQLSUBQUERY, SQLUnknown
}
