/*
 * Bean for one column of a data-source table: identity, name, alias, description, value type,
 * display format and a back-reference to its BasicTable. BasicFieldDAO queries it by table.id and
 * alias, and its delete detaches the field from the table's field list before removing it.
 */
package com.galtanor.repository;

import bof.oltp.IBasicField;
import bof.repository.IResource;
import bof.util.ValueType;

/**
 * 数据源表的字段
 */
public class BasicField implements IResource, IField, IBasicField {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private String dataFormat;
	/**
	 * The owning table. Its field list must hold this same object for BasicFieldDAO.delete to
	 * detach it.
	 */
	private BasicTable table;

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

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public BasicTable getTable() {
		return table;
	}

	public void setTable(BasicTable table) {
		this.table = table;
	}
}
