/*
 * The fields are package-private and have no getters, so only classes in this package read them.
 * Values are stored as given.
 */
package com.galtanor.client.simplereport;

/**
 * 多张报表共用的参数值，在报表之间通过阻塞队列传递。
 */
public class PublicParameter {
	String key;
	String type;
	String realValue;
	String displayValue;

	public PublicParameter(String key, String type, String realValue, String displayValue) {
		this.key = key;
		this.type = type;
		this.realValue = realValue;
		this.displayValue = displayValue;
	}
}
