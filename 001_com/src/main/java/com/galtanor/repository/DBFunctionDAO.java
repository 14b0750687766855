/*
 * Binds BaseDAO to DBFunction; only this package can construct it.
 */
package com.galtanor.repository;

public class DBFunctionDAO extends BaseDAO<DBFunction> {
	DBFunctionDAO() {
		super(DBFunction.class);
	}
}
