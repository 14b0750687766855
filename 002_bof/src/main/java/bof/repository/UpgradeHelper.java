/*
 * Maps value types to column SQL; Oracle, under either of its two driver types, gets its own type
 * names.
 */
package bof.repository;

import bof.util.DBType;
import bof.util.ValueType;

/**
 * 升级及建表用的SQL辅助方法
 */
public class UpgradeHelper {

	/**
	 * 数据类型在该数据库中的列类型
	 */
	public static String getColumnTypeSQL(DBType dbType, ValueType valueType) {
		// For example, INTEGER becomes NUMBER(10) on Oracle and INTEGER elsewhere.
		boolean oracle = dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI;
		switch (valueType) {
		case INTEGER:
			return oracle ? "NUMBER(10)" : "INTEGER";
		case DOUBLE:
			return oracle ? "NUMBER" : "DOUBLE";
		case DATE:
			return "DATE";
		case TIME:
			return oracle ? "DATE" : "TIME";
		case DATETIME:
			return oracle ? "DATE" : "TIMESTAMP";
		case BINARY:
			return "BLOB";
		case ASCII:
			return "CLOB";
		default:
			// Any other value type becomes a 4000-character variable string.
			return oracle ? "VARCHAR2(4000)" : "VARCHAR(4000)";
		}
	}
}
