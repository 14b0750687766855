/*
 * Holds the definition of a temporary table: the data source ID and schema it lives in, the SQL
 * that creates it, and the resource its columns come from. TempTableDAO.createTempTable assigns
 * the id and turns an empty schema into null before saving.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import com.galtanor.util.CatalogElementType;

/**
 * 临时表
 */
public class TempTable implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Source resource; createTempTable asks the union data service for its fields using resId and
	 * the name of resType.
	 */
	private String resId;
	private CatalogElementType resType;
	private String dsId;
	private String schema;
	/**
	 * Create statement that TempTableDAO runs as-is on the data source.
	 */
	private String sql;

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

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public CatalogElementType getResType() {
		return resType;
	}

	public void setResType(CatalogElementType resType) {
		this.resType = resType;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
