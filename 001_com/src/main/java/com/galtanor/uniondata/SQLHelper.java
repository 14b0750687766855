/*
 * getCreateSQL joins names and types into one statement, and getColumnType maps each field's
 * ValueType to a column type for the given database. Schema, table and field names are inserted as
 * given, without quoting.
 */
package com.galtanor.uniondata;

import java.util.List;

import bof.util.DBType;

/**
 * 按数据库类型生成建表语句。
 */
public class SQLHelper {

	/**
	 * CREATE TABLE [schema.]tableName (字段 类型, …)
	 */
	public static String getCreateSQL(DBType type, String schema, String tableName, List<DBField> fields) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		// A null or empty schema leaves the table name unqualified.
		if (schema != null && schema.length() > 0) {
			sql.append(schema).append('.');
		}
		sql.append(tableName).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			DBField field = fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(field.getName()).append(' ').append(getColumnType(type, field));
		}
		return sql.append(')').toString();
	}

	private static String getColumnType(DBType type, DBField field) {
		boolean oracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
		boolean sqlServer = type == DBType.MSSQL || type == DBType.SYBASE;
		// Every field needs a non-null data type, because the switch cannot take null.
		switch (field.getDataType()) {
		case INTEGER:
			return oracle ? "NUMBER(10)" : "INTEGER";
		case DOUBLE:
			// For example, DOUBLE gives NUMBER on Oracle, FLOAT on MSSQL, DOUBLE PRECISION on
			// PostgreSQL and DOUBLE on MySQL.
			if (oracle) {
				return "NUMBER";
			} else if (sqlServer || type == DBType.INFORMIX || type == DBType.TERADATA || type == DBType.TERADATA_V12) {
				return "FLOAT";
			} else if (type == DBType.POSTGRESQL || type == DBType.GREENPLUM) {
				return "DOUBLE PRECISION";
			}
			return "DOUBLE";
		case DATE:
			return "DATE";
		case TIME:
			if (oracle) {
				return "DATE";
			} else if (type == DBType.MSSQL) {
				return "DATETIME";
			} else if (type == DBType.INFORMIX) {
				return "DATETIME HOUR TO SECOND";
			}
			return "TIME";
		case DATETIME:
			if (oracle) {
				return "DATE";
			} else if (sqlServer || type == DBType.MYSQL) {
				return "DATETIME";
			} else if (type == DBType.INFORMIX) {
				return "DATETIME YEAR TO SECOND";
			}
			return "TIMESTAMP";
		default:
			// Any other type becomes text: length -1 gives VARCHAR(255), or VARCHAR2(255) on
			// Oracle, and length 40 gives VARCHAR(40).
			int length = field.getLength() > 0 ? field.getLength() : 255;
			return (oracle ? "VARCHAR2(" : "VARCHAR(") + length + ")";
		}
	}
}
