/*
 * Holds a link resource: a URL string and a setting string, with the usual ID, name, alias and
 * description; this class neither checks nor parses either string.
 */
package com.galtanor.repository;

import bof.repository.IResource;

/**
 * URL链接
 */
public class URLLink implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String url;
	/**
	 * Extra settings for the link as one unparsed string.
	 */
	private String setting;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
}
