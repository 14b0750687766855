package com.galtanor.expression;

/**
 * 一个报表参数的当前值
 */
public abstract class ParamValue {
	public abstract Object getValue();
}
