/*
 * Abstract base for report functions that hand their work to an IReportExecutor whose class is
 * named by the system property MANAGEREPORT_EXECUTOR. execute passes the subclass's class name and
 * the raw SQL text of each argument, and wraps the returned value in single quotes. These
 * functions have no MDX form.
 */
package com.galtanor.expression.function;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.metadata.SQLPart;
import com.galtanor.util.SQLPartType;

/*
 * manage report related function
 */
public abstract class ManageReportFunction extends Function {
	public static final String REPORT_EXECUTOR ="REPORT_EXECUTOR";
	
	private IReportExecutor getReportExecutor() 
	{   
		String className= System.getProperties().getProperty("MANAGEREPORT_EXECUTOR");
        
        IReportExecutor executor =null;
        
		try {
			// A new executor per call; a missing property or an unloadable class raises
			// FUNCTION_CANNOT_INIT.
			executor = (IReportExecutor)Class.forName(className).newInstance();
		} catch (Exception e) {
			log.error(e);
			throw (new BOFException(GaltaNorErrorCode.FUNCTION_CANNOT_INIT, e)).setDetail("初始化函数" + '"' + className + '"' + "出错.");
		}
		
		return executor;
	}

	
	public void execute() {
		IReportExecutor reportExecutor= getReportExecutor();
	  
		if (reportExecutor == null)
			return;
		
		String [] args= new String [this.params.length];
		for (int i= 0; i < params.length; i++) {
			args[i]= params[i].getSqlStr();			
		}

		// The full class name, such as com.galtanor.expression.function.GetParentCellValue, tells
		// the executor which report to run.
		String value= reportExecutor.execute(this.getClass().getName(), args);

		result.add(new SQLPart(SQLPartType.SQLSTR,"'"+  value +"'"));
	}
	
	public String getMDXValue(){
		return null;
	}
}
