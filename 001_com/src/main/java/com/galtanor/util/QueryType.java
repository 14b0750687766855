/*
 * Five bare constants with no data beyond name and ordinal.
 */
package com.galtanor.util;

/**
 * 业务视图中查询的种类：可视化查询、SQL查询、原生SQL查询、存储过程查询、Java查询。
 */
public enum QueryType {
	SQL, TEXT, RAWSQL, PROC, JAVA
}
