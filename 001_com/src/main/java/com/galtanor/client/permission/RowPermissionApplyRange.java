/*
 * Parses an apply-range definition once, in the constructor, into separate role, group and user
 * lists, each built by items from one JSON array. The getters return those mutable lists
 * themselves, not copies.
 */
package com.galtanor.client.permission;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 行权限的适用范围：角色、用户组和用户。定义为JSON
 * {roles:[{id,name}…], groups:[{id,name}…], users:[{id,name}…]}，缺少的键表示空列表。
 */
public class RowPermissionApplyRange {
	private final List<RoleElement> roles = new ArrayList<RoleElement>();
	private final List<GroupElement> groups = new ArrayList<GroupElement>();
	private final List<UserElement> users = new ArrayList<UserElement>();

	public RowPermissionApplyRange(String define) {
		JSONObject json = new JSONObject(define);
		for (JSONObject item : items(json, "roles")) {
			// id is read with getString, so an entry without an id makes the constructor throw,
			// while a missing name is accepted through optString.
			roles.add(new RoleElement(item.getString("id"), item.optString("name")));
		}
		for (JSONObject item : items(json, "groups")) {
			groups.add(new GroupElement(item.getString("id"), item.optString("name")));
		}
		for (JSONObject item : items(json, "users")) {
			users.add(new UserElement(item.getString("id"), item.optString("name")));
		}
	}

	private static List<JSONObject> items(JSONObject json, String key) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		// A missing key gives an empty list, but a key whose value is not an array of objects
		// fails in getJSONArray or getJSONObject.
		if (json.has(key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getJSONObject(i));
			}
		}
		return result;
	}

	public List<RoleElement> getRoles() {
		return roles;
	}

	public List<GroupElement> getGroups() {
		return groups;
	}

	public List<UserElement> getUsers() {
		return users;
	}
}
