/*
 * Holds an Excel template and its definition as raw bytes, with getters that also return each as
 * Base64 text.
 */
package com.galtanor.repository;

import java.util.Base64;

/**
 * 业务视图的Excel模板，以业务视图ID为标识
 */
public class ExcelTemplate {
	private String id;
	private byte[] excelTemplate;
	private byte[] excelDefine;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getExcelTemplate() {
		return excelTemplate;
	}

	public void setExcelTemplate(byte[] excelTemplate) {
		this.excelTemplate = excelTemplate;
	}

	public byte[] getExcelDefine() {
		return excelDefine;
	}

	public void setExcelDefine(byte[] excelDefine) {
		this.excelDefine = excelDefine;
	}

	public String getExcelTemplateBase64() {
		// Encodes on every call with no caching; null stays null and an empty array gives an empty
		// string, e.g. bytes 1, 2, 3 give "AQID".
		return excelTemplate == null ? null : Base64.getEncoder().encodeToString(excelTemplate);
	}

	public String getExcelDefineBase64() {
		return excelDefine == null ? null : Base64.getEncoder().encodeToString(excelDefine);
	}
}
