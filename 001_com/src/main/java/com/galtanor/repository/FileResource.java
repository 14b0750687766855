/*
 * Holds a file resource record with id, names, description and a setting string exposed through
 * accessors, alongside type, content and orgname fields.
 */
package com.galtanor.repository;

import bof.repository.IResource;

/**
 * 文件资源，内容（Base64）由FileResourceServlet以JDBC读写
 */
public class FileResource implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private String content;
	private String setting;
	private String orgname;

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

	/**
	 * Returns the setting as stored; this class does not parse or check its format.
	 */
	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
}
