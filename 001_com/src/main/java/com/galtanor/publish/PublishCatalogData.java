/*
 * Plain bean carrying what is shown for one resource of a publish theme: its id, name and full
 * path. It also has flags for whether the resource is accessible and whether it has been deleted.
 */
package com.galtanor.publish;

/**
 * 发布主题中一个资源的显示数据
 */
public class PublishCatalogData {
	private String catId;
	private String catName;
	private String fullPath;
	private boolean accessible;
	/**
	 * Both flags default to false until set.
	 */
	private boolean deleted;

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
