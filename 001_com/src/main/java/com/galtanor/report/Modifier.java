/*
 * Single-method callback, modify(), taking no arguments and returning nothing.
 */
package com.galtanor.report;

/**
 * 报表内容被修改时得到通知
 */
public interface Modifier {
	void modify();
}
