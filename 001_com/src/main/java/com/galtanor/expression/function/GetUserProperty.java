/*
 * Expression function that resolves to the current user's value of a named user property.
 * checkParams accepts one string or untyped argument. execute strips the quotes from that argument
 * and appends the value to the result as a string SQL part. getMDXValue does the same with the MDX
 * argument text.
 */
package com.galtanor.expression.function;

import com.galtanor.expression.UserPropertyItem;
import com.galtanor.metadata.SQLPart;
import com.galtanor.metadata.SQLPartList;
import com.galtanor.util.SQLPartType;

/**
 * GetUserProperty('属性名'): 当前用户该用户属性的值
 */
public class GetUserProperty extends Function {
	private String propName;

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public boolean checkParams() {
		return params.length == 1 && (params[0].getType() == SQLPartType.SQLSTR || params[0].getType() == SQLPartType.SQLUnknown);
	}

	public void execute() {
		// A name set through setPropName stays in use when there is not exactly one argument.
		if (params != null && params.length == 1) {
			propName = unquote(params[0].getSqlStr());
		}
		// An existing result list is reused, so each call to execute appends another part to it.
		if (result == null) {
			result = new SQLPartList();
		}
		result.setType(SQLPartType.SQLSTR);
		result.add(new SQLPart(SQLPartType.SQLSTR, new UserPropertyItem(propName).getSQLPart().getSqlStr()));
	}

	public String getMDXValue() {
		return new UserPropertyItem(unquote(apParams[0])).getSQLPart().getSqlStr();
	}

	private static String unquote(String str) {
		str = str.trim();
		// When the text starts with a quote, the first and last characters are removed, e.g.
		// 'dept' becomes dept.
		if (str.length() >= 2 && (str.startsWith("'") || str.startsWith("\""))) {
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}
}
