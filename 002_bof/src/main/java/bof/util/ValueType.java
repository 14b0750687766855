package bof.util;

import java.sql.Types;

/**
 * 数据类型
 */
public enum ValueType {
	INTEGER(Types.INTEGER),
	LONG(Types.BIGINT),
	DOUBLE(Types.DOUBLE),
	STRING(Types.VARCHAR),
	DATE(Types.DATE),
	TIME(Types.TIME),
	DATETIME(Types.TIMESTAMP),
	BINARY(Types.BLOB),
	ASCII(Types.CLOB),
	UNKNOWN(Types.OTHER);

	private final int sqlType;

	private ValueType(int sqlType) {
		this.sqlType = sqlType;
	}

	/**
	 * 对应的java.sql.Types类型值
	 */
	public int getSQLType() {
		return sqlType;
	}
}
