/*
 * A join between fields of two tables, with a link type and expression.
 */
package com.galtanor.repository;

/**
 * 两表字段间的关联
 */
public interface ITableLink {
	String getId();

	String getLinkType();

	ITable getSrcTable();

	IField getSrcField();

	ITable getDestTable();

	IField getDestField();

	String getExpression();
}
