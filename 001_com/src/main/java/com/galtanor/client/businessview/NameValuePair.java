/*
 * Immutable after construction: there are no setters, and both name and value are stored as given,
 * null included.
 */
package com.galtanor.client.businessview;

/**
 * 名称与值的一对。
 */
public class NameValuePair {
	private String name;
	private String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
