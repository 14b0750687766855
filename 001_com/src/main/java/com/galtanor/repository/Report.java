/*
 * Holds a report as a resource: its identity fields, a type string and its content text, with no
 * behavior of its own.
 */
package com.galtanor.repository;

import bof.repository.IResource;

/**
 * 报表
 */
public class Report implements IResource {
	private String id;
	private String name;
	/**
	 * Starts as the empty string rather than null, so a new report returns "" from getAlias until
	 * the alias is set.
	 */
	private String alias = "";
	private String desc;
	private String type;
	private String content;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
