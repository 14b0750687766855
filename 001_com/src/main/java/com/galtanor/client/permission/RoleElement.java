/*
 * Immutable id and name pair for one role. Both values are stored as given, and there are no
 * setters.
 */
package com.galtanor.client.permission;

/**
 * 行权限适用范围中的一个角色。
 */
public class RoleElement {
	private String id;
	private String name;

	public RoleElement(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
