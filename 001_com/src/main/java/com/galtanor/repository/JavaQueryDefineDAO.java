/*
 * Binds BaseDAO to JavaQueryDefine; only this package can construct it.
 */
package com.galtanor.repository;

public class JavaQueryDefineDAO extends BaseDAO<JavaQueryDefine> {
	JavaQueryDefineDAO() {
		super(JavaQueryDefine.class);
	}
}
