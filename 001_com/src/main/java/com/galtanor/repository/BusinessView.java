/*
 * Holds a business view: names, description, an XML definition string, its data source and its
 * output fields. Each BusinessViewOutputField points back through its own view property; setFields
 * does not set that link, so both sides must be assigned separately.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import java.util.List;

/**
 * 业务视图（查询定义）
 */
public class BusinessView implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Stored as an unparsed string; nothing here reads or validates it.
	 */
	private String defineXml;
	private DataSource dataSource;
	private List<BusinessViewOutputField> fields;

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

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Returns the stored list itself; a caller changing it changes this view's fields.
	 */
	public List<BusinessViewOutputField> getFields() {
		return fields;
	}

	public void setFields(List<BusinessViewOutputField> fields) {
		this.fields = fields;
	}
}
