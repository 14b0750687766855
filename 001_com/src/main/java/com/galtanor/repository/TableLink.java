/*
 * Describes a link from a field of a source table to a field of a destination table, with a link
 * type string and an expression, exposed through ITableLink.
 */
package com.galtanor.repository;

/**
 * 两表字段间的关联
 */
public class TableLink implements ITableLink {
	private String id;
	private String linkType;
	/**
	 * Source side; TableLinkDAO.getByDataSource filters on this table's data source.
	 */
	private BasicTable srcTable;
	private BasicField srcField;
	/**
	 * Destination side; the data-source lookup in TableLinkDAO does not look at it.
	 */
	private BasicTable destTable;
	private BasicField destField;
	/**
	 * Expression string kept beside the two fields; this class neither checks nor evaluates it.
	 */
	private String expression;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public BasicTable getSrcTable() {
		return srcTable;
	}

	public void setSrcTable(BasicTable srcTable) {
		this.srcTable = srcTable;
	}

	public BasicField getSrcField() {
		return srcField;
	}

	public void setSrcField(BasicField srcField) {
		this.srcField = srcField;
	}

	public BasicTable getDestTable() {
		return destTable;
	}

	public void setDestTable(BasicTable destTable) {
		this.destTable = destTable;
	}

	public BasicField getDestField() {
		return destField;
	}

	public void setDestField(BasicField destField) {
		this.destField = destField;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
