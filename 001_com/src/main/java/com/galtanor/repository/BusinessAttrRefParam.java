/*
 * Links an attribute to a parameter by id; only paramId is readable.
 */
package com.galtanor.repository;

/**
 * 业务属性引用的参数
 */
public class BusinessAttrRefParam {
	private String id;
	private String attributeId;
	private String paramId;

	public String getParamId() {
		return paramId;
	}
}
