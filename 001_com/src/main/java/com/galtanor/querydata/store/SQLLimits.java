/*
 * Rewrites a query so the database returns only one page of rows, with one builder per database
 * dialect. The SQL Server, DB2 and Teradata builders use lastOrderBy to move the query's outermost
 * trailing order by into a row-numbering window, so paging follows the query's sort. The Oracle
 * and MySQL builders wrap or extend the query as it is.
 */
package com.galtanor.querydata.store;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 各数据库的分页SQL：取第offset+1行起的maxRows行
 */
class SQLLimits {
	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

	static String sqlserverLimit(String sql, int offset, int maxRows) {
		int pos = lastOrderBy(sql);
		String query = pos < 0 ? sql : sql.substring(0, pos);
		// Without an order by, the window gets the constant "order by (select 0)", so the row
		// order is not fixed.
		String order = pos < 0 ? "order by (select 0)" : sql.substring(pos);
		// Example: offset 20 and maxRows 10 keep rownum_ 21 to 30. The long cast stops offset +
		// maxRows from overflowing int.
		return "select * from (select row_.*, row_number() over (" + order + ") rownum_ from (" + query
				+ ") row_) row2_ where rownum_ > " + offset + " and rownum_ <= " + ((long) offset + maxRows)
				+ " order by rownum_";
	}

	static String oracleLimit(String sql, int offset, int maxRows) {
		return "select * from (select row_.*, rownum rownum_ from (" + sql + ") row_ where rownum <= "
				+ ((long) offset + maxRows) + ") where rownum_ > " + offset;
	}

	/**
	 * 参数与DB2方言的分页相同：无偏移时绑定一个参数（行数），有偏移时绑定起、止两个参数
	 */
	static String db2Limit(String sql, boolean hasOffset) {
		int pos = lastOrderBy(sql);
		String query = pos < 0 ? sql : sql.substring(0, pos);
		// Without an order by, the over() clause is left empty.
		String order = pos < 0 ? "" : sql.substring(pos);
		return "select * from (select row_.*, rownumber() over(" + order + ") as rownumber_ from (" + query
				+ ") as row_) as temp_ where rownumber_ " + (hasOffset ? "between ?+1 and ?" : "<= ?")
				+ " order by rownumber_";
	}

	static String mysqlLimit(String sql, int offset, int maxRows) {
		// MySQL takes the offset first and then the row count.
		return sql + " limit " + offset + ", " + maxRows;
	}

	/**
	 * 取第firstRow行（从1起）到第lastRow行
	 */
	static String teradataLimit(String sql, int firstRow, int lastRow) {
		int pos = lastOrderBy(sql);
		if (pos < 0) {
			// Without an order by, a running count over the rows serves as the row number.
			return "select * from (" + sql + ") row_ qualify sum(1) over (rows unbounded preceding) between "
					+ firstRow + " and " + lastRow;
		}
		String order = sql.substring(pos);
		// The order by drives row_number and is repeated at the end so the returned page keeps
		// that order. Example: firstRow 21 and lastRow 30 return the third page of ten.
		return "select * from (" + sql.substring(0, pos) + ") row_ qualify row_number() over (" + order
				+ ") between " + firstRow + " and " + lastRow + " " + order;
	}

	/**
	 * 最外层（不在括号与字符串中）最后一个order by的位置，没有时为-1
	 */
	private static int lastOrderBy(String sql) {
		int result = -1;
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				// A single quote toggles string mode. A doubled quote inside a string toggles
				// twice and so stays inside the string.
				quoted = !quoted;
			} else if (quoted) {
				continue;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (c == 'o' || c == 'O')) {
				// Transparent bounds let the leading \b see the character before i, so "border by"
				// does not match at its "o". Only the last match is kept, because each later hit
				// overwrites result.
				Matcher m = ORDER_BY.matcher(sql).region(i, sql.length()).useTransparentBounds(true);
				if (m.lookingAt()) {
					result = i;
				}
			}
		}
		return result;
	}
}
