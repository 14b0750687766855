/*
 * Plain mutable bean: every field starts null and each setter stores its argument unchecked. User,
 * Group and Role inherit all of it without adding state.
 */
package com.galtanor.sdk.user;

/**
 * SDK中的用户、用户组和角色共有的标识、名称、别名和说明
 */
public abstract class NamedObject {
	private String id;
	private String name;
	private String alias;
	private String desc;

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
}
