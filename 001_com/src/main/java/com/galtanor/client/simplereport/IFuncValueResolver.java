package com.galtanor.client.simplereport;

/**
 * 求报表标题中函数调用的值。
 */
public interface IFuncValueResolver {

	/**
	 * @param funcName 函数名，如 CurrentUserName
	 * @param params 括号中的参数原文
	 * @return 替换函数调用的文本
	 */
	String resolve(String funcName, String params);
}
