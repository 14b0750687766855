/*
 * A stored group that also serves as a department. Groups form a tree through parentGroup and
 * subGroups, and each group keeps its roles as ids. getAttribute reads the same five fields that
 * the JSONFields annotation lists, looked up by name.
 */
package bof.usermanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bof.user.IDepartment;
import bof.util.JSONFields;

/**
 * A user group, which is also a department, stored in t_group; its roles are kept by id.
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "departmentCode" })
public class UserGroup implements IDepartment, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String departmentCode;
	// Parent and subGroups are two sides of one link that UserService keeps in step by hand:
	// createGroup sets the parent and adds the group to the parent's list, and deleteGroup removes
	// it from that list.
	private UserGroup parentGroup;
	private List<UserGroup> subGroups = new ArrayList<UserGroup>();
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

	public String getDepartmentCode() {
		return departmentCode;
	}

	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}

	public UserGroup getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(UserGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

	public List<UserGroup> getSubGroups() {
		return subGroups;
	}

	public void setSubGroups(List<UserGroup> subGroups) {
		this.subGroups = subGroups;
	}

	public Set<String> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(Set<String> roleIds) {
		this.roleIds = roleIds;
	}

	// Exact, case-sensitive name comparisons; any other name, including null, gives null, so
	// parent, sub groups and roles cannot be read this way.
	public Object getAttribute(String attrName) {
		if ("id".equals(attrName))
			return id;
		if ("name".equals(attrName))
			return name;
		if ("alias".equals(attrName))
			return alias;
		if ("desc".equals(attrName))
			return desc;
		if ("departmentCode".equals(attrName))
			return departmentCode;
		return null;
	}
}
