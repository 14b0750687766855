/*
 * Holds a role's stored fields and the set of function-right names it grants;
 * isCurUserFuncTypeAccessible tests membership in that set.
 */
package bof.usermanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bof.user.IFunction;
import bof.user.IRole;
import bof.util.JSONFields;

/**
 * A role, stored in t_role, with the names of the function rights it grants.
 */
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class Role implements IRole, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String systemId;
	private String componentDefine;
	// Starts empty, so a new Role never returns null here; the getter hands out the live set, so
	// changes made by callers alter the role.
	private Set<String> functionNames = new HashSet<String>();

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

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public Set<String> getFunctionNames() {
		return functionNames;
	}

	public void setFunctionNames(Set<String> functionNames) {
		this.functionNames = functionNames;
	}

	// Builds a new list on each call, wrapping every name in an anonymous IFunction that returns
	// it. Changes to functionNames after the call do not show in a list already returned. The
	// order follows HashSet iteration, not insertion.
	public List<? extends IFunction> getAssignedFunctions() {
		List<IFunction> list = new ArrayList<IFunction>();
		for (final String name : functionNames) {
			list.add(new IFunction() {
				public String getName() {
					return name;
				}
			});
		}
		return list;
	}
}
