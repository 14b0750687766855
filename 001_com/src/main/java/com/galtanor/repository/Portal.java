/*
 * Stores one portal page layout as an ID and a single content string; this class does not parse
 * the content.
 */
package com.galtanor.repository;

/**
 * 门户页面的布局
 */
public class Portal {
	private String id;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
