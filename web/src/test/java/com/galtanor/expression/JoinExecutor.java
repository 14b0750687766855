package com.galtanor.expression;

import com.galtanor.expression.function.IReportExecutor;

/** A report executor as a host application supplies one: joins the function's unquoted arguments. */
public class JoinExecutor implements IReportExecutor {
	public String execute(String reportName, String[] args) {
		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			sb.append(arg.trim().replace("'", ""));
		}
		return sb.toString();
	}
}
