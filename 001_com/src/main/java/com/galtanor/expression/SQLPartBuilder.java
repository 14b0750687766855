package com.galtanor.expression;

import com.galtanor.metadata.SQLPart;
import com.galtanor.util.SQLPartType;

import java.util.List;

/**
 * 把参数值转换为SQL片段
 */
public class SQLPartBuilder {
	private SQLPartBuilder() {
	}

	public static SQLPart getSQLPart(ParamValue value) {
		if (value instanceof MultiValue) {
			return getSQLPart((MultiValue) value);
		}
		if (value instanceof NumValue) {
			return new SQLPart(SQLPartType.SQLSTR, ((NumValue) value).getValue());
		}
		if (value instanceof MemberSetValue) {
			return new SQLPart(SQLPartType.SQLSTR, join(((MemberSetValue) value).getValue(), true));
		}
		String str = value.getValue() == null ? "" : value.getValue().toString();
		return new SQLPart(SQLPartType.SQLSTR, quote(str));
	}

	public static SQLPart getSQLPart(MultiValue value) {
		return new SQLPart(SQLPartType.SQLSTR, join(value.getValues(), value.isQuoted()));
	}

	private static String join(List<String> values, boolean quoted) {
		StringBuilder buf = new StringBuilder();
		for (String v : values) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(quoted ? quote(v) : v);
		}
		return buf.toString();
	}

	private static String quote(String str) {
		return "'" + str.replace("'", "''") + "'";
	}
}
