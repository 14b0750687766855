package com.galtanor.expression;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.metadata.SQLPart;

import java.util.Map;

/**
 * 表达式中对参数的引用(^P_id^); 取值时按输出参数ID(设置了的话)或参数ID查找
 */
public class InnerParamProxy implements IExpressionItem {
	private String paramId;
	private String outputParamID;
	private String bizViewId;
	private ParamValue value;

	public InnerParamProxy(String paramId, String bizViewId) {
		this.paramId = paramId;
		this.bizViewId = bizViewId;
	}

	public String getParamId() {
		return paramId;
	}

	public void setOutputParamID(String outputParamID) {
		this.outputParamID = outputParamID;
	}

	public void setParametersValue(Map<String, ParamValue> values) {
		this.value = values == null ? null : values.get(outputParamID != null ? outputParamID : paramId);
	}

	/**
	 * 参数没有值时抛出EXPR_PARAME_NULL_VALUE
	 */
	public SQLPart getSQLPart() {
		if (value == null) {
			throw new BOFException(GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE).setDetail(paramId);
		}
		return SQLPartBuilder.getSQLPart(value);
	}

	public String getBusinessViewId() {
		return bizViewId;
	}

	@Override
	public String toString() {
		return "^P_" + paramId + "^";
	}
}
