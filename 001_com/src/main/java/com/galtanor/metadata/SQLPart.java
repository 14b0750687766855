/*
 * Carries one SQL fragment with its type plus prepare and cleanup statement text; toString returns
 * only the main SQL. The prepare and cleanup texts start empty and their setters turn null into an
 * empty string, so callers such as getFullRawSQL can concatenate them without null checks, while
 * the main SQL is stored as given and may be null.
 */
package com.galtanor.metadata;

import com.galtanor.util.SQLPartType;

/**
 * 一个SQL片段: 片段类型、SQL文本, 以及在主语句之前/之后执行的准备和清理语句(以";"和换行分隔, 不为null)
 */
public class SQLPart {
	private SQLPartType type;
	private String sqlStr;
	private String prepareSqlStr = "";
	private String cleanupSqlStr = "";

	public SQLPart(SQLPartType type, String sqlStr) {
		this.type = type;
		this.sqlStr = sqlStr;
	}

	public SQLPartType getType() {
		return type;
	}

	public void setType(SQLPartType type) {
		this.type = type;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	public void setSqlStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public String getPrepareSqlStr() {
		return prepareSqlStr;
	}

	public void setPrepareSqlStr(String prepareSqlStr) {
		this.prepareSqlStr = prepareSqlStr == null ? "" : prepareSqlStr;
	}

	public String getCleanupSqlStr() {
		return cleanupSqlStr;
	}

	public void setCleanupSqlStr(String cleanupSqlStr) {
		this.cleanupSqlStr = cleanupSqlStr == null ? "" : cleanupSqlStr;
	}

	@Override
	public String toString() {
		return sqlStr;
	}
}
