/*
 * Plain bean linking one resource, identified by catId, to the publish theme that holds it, under
 * its own id.
 */
package com.galtanor.publish;

/**
 * 发布主题中的资源
 */
public class PublishCatalog {
	private String id;
	private PublishTheme theme;
	private String catId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PublishTheme getTheme() {
		return theme;
	}

	public void setTheme(PublishTheme theme) {
		this.theme = theme;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}
}
