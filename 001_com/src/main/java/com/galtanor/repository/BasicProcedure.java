/*
 * Bean for one stored procedure in a data source: name, alias, description, schema and catalog, a
 * JDBC table type, the owning DataSource, and lists of parameters and result fields.
 * BasicProcedureDAO persists it through the generic DAO, and each BasicProcedureField points back
 * to it through its procedure property.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import com.galtanor.basicdata.JDBCTableType;
import java.util.List;

/**
 * 数据源中的存储过程
 */
public class BasicProcedure implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String schema;
	private String catalog;
	/**
	 * A plain int, so it reads 0 until set.
	 */
	private int resultIndex;
	private JDBCTableType tableType;
	private DataSource dataSource;
	/**
	 * The params and fields lists stay null until set, so callers must check for null before
	 * iterating.
	 */
	private List<BasicProcedureParam> params;
	private List<BasicProcedureField> fields;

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

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	public JDBCTableType getTableType() {
		return tableType;
	}

	public void setTableType(JDBCTableType tableType) {
		this.tableType = tableType;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<BasicProcedureParam> getParams() {
		return params;
	}

	public void setParams(List<BasicProcedureParam> params) {
		this.params = params;
	}

	public List<BasicProcedureField> getFields() {
		return fields;
	}

	public void setFields(List<BasicProcedureField> fields) {
		this.fields = fields;
	}
}
