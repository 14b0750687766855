/*
 * Plain bean with the display data of a publish theme, including the display data of each of its
 * resources.
 */
package com.galtanor.publish;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布主题的显示数据
 */
public class PublishThemeData {
	private String id;
	private String groupId;
	private String name;
	private String description;
	/**
	 * Starts as an empty list and has no setter, so callers fill it by adding to the list that
	 * getCatalogs returns.
	 */
	private List<PublishCatalogData> catalogs = new ArrayList<PublishCatalogData>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<PublishCatalogData> getCatalogs() {
		return catalogs;
	}
}
