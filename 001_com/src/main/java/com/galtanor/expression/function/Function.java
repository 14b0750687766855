/*
 * Abstract base for named functions inside expressions. buildFrom maps a function node's name to a
 * class in this package, creates it and binds it to the node and business view. getSQLPart drives
 * evaluation: prepareParams turns each child parameter node into an SQLPart and validates them
 * with checkParams, execute fills result, and the result is copied into one SQLPart.
 * getSkinExpression builds a display expression "name(p1,p2)" instead. The MDX path reads raw
 * strings from apParams, which callers fill through initApParamCount and initApParam.
 */
package com.galtanor.expression.function;

import bof.BOFException;
import bof.repository.DAOModule;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.TextExpressionItem;
import com.galtanor.expression.ast.FunctionNode;
import com.galtanor.expression.ast.FunctionParamNode;
import com.galtanor.metadata.SQLPart;
import com.galtanor.metadata.SQLPartList;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Function implements IExpressionItem{
	protected static Logger log = Logger.getLogger(Function.class);
	
	/**
	 * Applied to every argument Expression in prepareParams; null until setParametersValue is
	 * called.
	 */
	Map<String,ParamValue> parametersValue;

	private Expression skinExpression = null;
	protected FunctionNode functionNode;
	/**
	 * One SQLPart per argument, in child order; rebuilt on each prepareParams.
	 */
	protected SQLPart[] params;
	protected SQLPartList result;

	/**
	 * Raw argument strings for getMDXValue; initApParamCount must size the array before
	 * initApParam writes to it.
	 */
	protected String[] apParams;

	protected String bizViewId;

	abstract public boolean checkParams();
	abstract public void execute();
 

	public abstract String getMDXValue();
	
	public void setParametersValue(Map<String,ParamValue> parametersValue)
	{
		this.parametersValue=parametersValue;
	}
 
	public FunctionNode getFunctionNode(){
		return functionNode;
	}

	@Override
	public Expression getSkinExpression(){
		// Built on the first call only; later calls return the cached Expression.
		if(skinExpression == null){
			skinExpression = new Expression(functionNode.getText() + "(", getBusinessViewId());
			int childCount = functionNode.getNumberOfChildren();
			// Also replaces params with a fresh array of null slots, which prepareParams refills.
			params = new SQLPart[childCount];
			for (int i=0; i<childCount; i++){
				FunctionParamNode pNode = (FunctionParamNode)functionNode.getChild(i);
				Expression exp = new Expression(pNode, getBusinessViewId());
				skinExpression.addExpressionItem(exp);
				// Two arguments give the items "name(", arg1, ",", arg2, ")".
				if(i < childCount -1){
					skinExpression.addExpressionItem(new TextExpressionItem(","));
				}
			}
			skinExpression.addExpressionItem(new TextExpressionItem(")"));
		}
		return skinExpression;
	}
	
	protected void setExprParametersValue(Expression expr)
	{
		expr.setParametersValue(this.parametersValue);
	}
    
	protected void prepareParams()
	{
 		int childCount = functionNode.getNumberOfChildren();
		params = new SQLPart[childCount];

		for (int i=0; i<childCount; i++){
			FunctionParamNode pNode = (FunctionParamNode)functionNode.getChild(i);
			Expression exp = new Expression(pNode,getBusinessViewId());
			// Overridable hook; GetFDPickerValue adds its own step after the values are set.
			this.setExprParametersValue(exp);
 			SQLPartList sqlList =exp.getSQLPartList();
 			SQLPart sqlPart = new SQLPart(sqlList.getType(),sqlList.getSqlStr());
			params[i] = sqlPart;
		}

		// checkParams sees the freshly filled params; a rejection raises
		// FUNCTION_PARAM_NOT_COMPATIBLE naming the class.
		if (!checkParams()) {
			throw (new BOFException(GaltaNorErrorCode.FUNCTION_PARAM_NOT_COMPATIBLE)).setDetail("函数"+'"'+this.getClass().getName()+'"'+"参数有误.");
		}
		// A new list before each execute, so repeated evaluations do not pile up parts.
		result = new SQLPartList();

	}

	public SQLPartList getResult(){
		return result;
	}

	@Override
	public String toString() {
		// Runs a full evaluation, with the same exceptions as getSQLPart.
		return getSQLPart().getSqlStr();
	}

	@Override
	public SQLPart getSQLPart(){
		// Order matters: execute reads params and appends to result, both set up by prepareParams.
		prepareParams();
		execute();
		return new SQLPart(result.getType(), result.getSqlStr());
	}

	
	public void initApParamCount(int count)
	{
		this.apParams = new String[count];
	}
	
	public void initApParam(int i,String bypassStr)
	{

		apParams[i] = bypassStr;
	}

	public static Function buildFrom(FunctionNode fn, String bizViewId){
		String fname = fn.getText().trim();
		Function func = null;
		try{
			// For example "GetCookie" resolves to com.galtanor.expression.function.GetCookie,
			// which needs a no-argument constructor; a null class yields a null return.
			String className = "com.galtanor.expression.function." + fname;
			Class funclass = DAOModule.getInstance().loadClass(className);
			if(null != funclass){
				func = (Function)funclass.newInstance();
				func.functionNode = fn;
		 		func.bizViewId = bizViewId;
			}
			return func;
		}
		catch(Exception e){
			log.error(e);
			throw (new BOFException(GaltaNorErrorCode.FUNCTION_CANNOT_INIT, e)).setDetail("初始化函数" + '"' + fname + '"' + "出错.");
		}
	}

	public String getBusinessViewId(){
		return bizViewId;
	}
}
