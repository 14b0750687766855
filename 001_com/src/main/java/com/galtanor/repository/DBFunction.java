/*
 * Holds a database function entry with only id, name, alias and description; it implements
 * IResource but carries no signature or type data.
 */
package com.galtanor.repository;

import bof.repository.IResource;

/**
 * 数据库函数
 */
public class DBFunction implements IResource {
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
