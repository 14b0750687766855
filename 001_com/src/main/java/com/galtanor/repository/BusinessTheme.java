/*
 * Holds a business theme: names, description, the data source it draws on, its table link view,
 * and a definition kept as an XML string.
 */
package com.galtanor.repository;

import bof.repository.IResource;

/**
 * 业务主题
 */
public class BusinessTheme implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Objects and attributes of this theme carry their own dataSource reference; setting this one
	 * does not change theirs.
	 */
	private DataSource dataSource;
	private TableLinkView tableLinkView;
	/**
	 * Kept as an unparsed string; nothing in this class reads or checks the XML.
	 */
	private String defineXml;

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

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public TableLinkView getTableLinkView() {
		return tableLinkView;
	}

	public void setTableLinkView(TableLinkView tableLinkView) {
		this.tableLinkView = tableLinkView;
	}

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}
}
