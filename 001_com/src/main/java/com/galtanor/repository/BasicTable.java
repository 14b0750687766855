/*
 * Bean for one table or view in a data source: identity, naming, schema, the owning DataSource and
 * its list of BasicField columns. Each BasicField points back to its table, and
 * BasicFieldDAO.delete removes a field from this list before deleting it.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import java.util.List;

/**
 * 数据源中的表或视图
 */
public class BasicTable implements IResource, ITable {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String schema;
	private DataSource dataSource;
	/**
	 * Null until set; BasicFieldDAO.delete checks for null before removing a field from it.
	 */
	private List<BasicField> fields;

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

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<BasicField> getFields() {
		return fields;
	}

	public void setFields(List<BasicField> fields) {
		this.fields = fields;
	}
}
