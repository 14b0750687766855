/*
 * Binds BaseDAO to JavaQueryDefineField; only this package can construct it.
 */
package com.galtanor.repository;

public class JavaQueryDefineFieldDAO extends BaseDAO<JavaQueryDefineField> {
	JavaQueryDefineFieldDAO() {
		super(JavaQueryDefineField.class);
	}
}
