/*
 * Pretty-prints SQL by splitting it into statements, formatting each one with Hibernate's
 * BasicFormatterImpl, and joining them again with semicolons and newlines.
 */
package com.galtanor.format.sql;

import org.hibernate.jdbc.util.BasicFormatterImpl;

/**
 * 格式化SQL文本(关键字换行、缩进); 空文本原样返回
 */
public class SqlText {
	/** 语句间的分号(不在字符串常量内)及其后的空格和换行 */
	public static final String STATEMENT_END = ";(?=(?:[^']*'[^']*')*[^']*$)(( )*(\\n|\\r)+)?";

	private String sql;

	public SqlText(String sql) {
		this.sql = sql;
	}

	public String format() {
		if (sql == null || sql.trim().length() == 0) {
			return sql;
		}
		StringBuilder buf = new StringBuilder();
		for (String stmt : sql.split(STATEMENT_END)) {
			// Blank pieces, such as the one after a trailing semicolon, are skipped.
			if (stmt.trim().length() > 0) {
				// Each statement is formatted separately and trimmed; every statement after the
				// first is preceded by a semicolon and a newline.
				buf.append(buf.length() > 0 ? ";\n" : "").append(new BasicFormatterImpl().format(stmt).trim());
			}
		}
		return buf.toString();
	}
}
