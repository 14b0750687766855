/*
 * Three bare constants carrying no data beyond name and ordinal.
 */
package com.galtanor.util;

/**
 * 参数备选值、缺省值、根节点值的表达式种类：常量、SQL语句、MDX语句。
 */
public enum ParamExprType {
	CONST, SQL, MDX
}
