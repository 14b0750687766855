/*
 * Immutable id and name pair for one user. Both values are stored as given, and there are no
 * setters.
 */
package com.galtanor.client.permission;

/**
 * 行权限适用范围中的一个用户。
 */
public class UserElement {
	private String id;
	private String name;

	public UserElement(String id, String name) {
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
