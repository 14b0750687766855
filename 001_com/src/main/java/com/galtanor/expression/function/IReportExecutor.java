package com.galtanor.expression.function;

public interface IReportExecutor {

	/**
	 * @param reportName class name of the calling function
	 * @param args the function's parameter values
	 * @return the computed value
	 */
	public String execute(String reportName, String[] args);
}
