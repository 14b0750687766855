/*
 * Report function that accepts exactly two arguments of any type.
 */
package com.galtanor.expression.function;

public class GetParentCellValue extends ManageReportFunction
{
	public boolean checkParams()
	{
		if (params.length == 2)
			return true;
		return false;
	}
}
