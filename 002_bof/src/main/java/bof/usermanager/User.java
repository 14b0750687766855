/*
 * A stored user whose group and role memberships are sets of ids rather than object references.
 * UserManagerModule resolves these ids by query when it lists a user's departments and roles. The
 * password field holds the encoded string that callers pass in.
 */
package bof.usermanager;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import bof.user.IUser;
import bof.util.JSONFields;

/**
 * A user, stored in t_user; its groups and roles are kept by id.
 */
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class User implements IUser, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String password;
	private String defaultDepartmentId;
	// Integer so that null can mean unset; getCurrentUserQueryMaxRow treats null or any value <= 0
	// as no limit.
	private Integer queryMaxRow;
	// Both id sets start empty and their getters return the live sets. Callers add memberships by
	// changing these sets in place, as addRolesToUser does.
	private Set<String> groupIds = new HashSet<String>();
	private Set<String> roleIds = new HashSet<String>();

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

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDefaultDepartmentId() {
		return defaultDepartmentId;
	}

	public void setDefaultDepartmentId(String defaultDepartmentId) {
		this.defaultDepartmentId = defaultDepartmentId;
	}

	public Integer getQueryMaxRow() {
		return queryMaxRow;
	}

	public void setQueryMaxRow(Integer queryMaxRow) {
		this.queryMaxRow = queryMaxRow;
	}

	public Set<String> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(Set<String> groupIds) {
		this.groupIds = groupIds;
	}

	public Set<String> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(Set<String> roleIds) {
		this.roleIds = roleIds;
	}
}
