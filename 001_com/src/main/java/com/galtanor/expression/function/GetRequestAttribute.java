/*
 * Function that returns a request attribute named by its single argument as an unquoted string, or
 * an empty string when the attribute is absent. execute reads the name from params, getMDXValue
 * from apParams.
 */
package com.galtanor.expression.function;

import bof.oltp.GaltaNorModule;

import com.galtanor.metadata.SQLPart;
import com.galtanor.metadata.SQLPartList;
import com.galtanor.util.SQLPartType;

public class GetRequestAttribute extends Function
{
    public GetRequestAttribute(){}

    public void setPropName(String attributeName)
    {
        // Fills params and result directly so execute can run without prepareParams.
        params = new SQLPart[1];
        result = new SQLPartList();
        params[0] = new SQLPart(SQLPartType.SQLSTR, attributeName);
    }

    public void execute()
    {
        String attributeName = params[0].getSqlStr().trim();
        // One character is dropped from each end, so 'user' becomes user.
        if((attributeName.startsWith("'")) ||attributeName.startsWith("\""))	
			attributeName = attributeName.substring(1,attributeName.length()-1);
        // The attribute must be a String or the cast fails.
        String value = (String)GaltaNorModule.getInstance().getStateModule().getRequestAttribute(attributeName);
        if(value == null)
        	value = "";
        result.setType(SQLPartType.SQLSTR);
        result.add(new SQLPart(SQLPartType.SQLSTR, value));
    }
    
    public boolean checkParams()
    {   
        if(params.length == 1 && (params[0].getType() == SQLPartType.SQLSTR || params[0].getType() == SQLPartType.SQLUnknown))
            return true;
        return false;
    }

	public String getMDXValue(){
		// apParams must already be set through initApParamCount and initApParam.
		String attributeName = apParams[0].trim();
		if((attributeName.startsWith("'")) ||attributeName.startsWith("\"")){	
			attributeName = attributeName.substring(1,attributeName.length()-1);
		}
		String value = (String)GaltaNorModule.getInstance().getStateModule().getRequestAttribute(attributeName);
		if(value == null){
			value = "";
		}
		return value;
	}
}
