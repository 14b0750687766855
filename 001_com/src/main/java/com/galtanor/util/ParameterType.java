/*
 * Two bare constants with no fields, methods or per-constant behaviour.
 */
package com.galtanor.util;

/**
 * 业务视图参数的种类：输出参数与自定义参数。
 */
public enum ParameterType {
	OUTPUT, CUSTOM
}
