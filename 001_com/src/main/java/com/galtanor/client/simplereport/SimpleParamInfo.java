/*
 * Mutable bean with a no-argument constructor and a getter and setter for each value. All three
 * stay null until set and are not checked here.
 */
package com.galtanor.client.simplereport;

/**
 * Web Service 调用时传入的报表参数值：参数名、实际值和显示值。
 */
public class SimpleParamInfo {
	private String name;
	private String value;
	private String displayValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
