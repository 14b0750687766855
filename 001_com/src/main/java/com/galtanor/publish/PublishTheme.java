/*
 * Plain bean for a publish theme: its id, name, group id, description and the list of catalog
 * entries it contains.
 */
package com.galtanor.publish;

import java.util.List;

/**
 * 资源发布主题
 */
public class PublishTheme {
	private String id;
	private String name;
	private String groupId;
	private String description;
	/**
	 * Starts null. The list passed to setCatalogs is stored as given, so later changes to that
	 * list show through getCatalogs.
	 */
	private List<PublishCatalog> catalogs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<PublishCatalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<PublishCatalog> catalogs) {
		this.catalogs = catalogs;
	}
}
