/*
 * Binds BaseDAO to BasicTable; only this package can construct it.
 */
package com.galtanor.repository;

public class BasicTableDAO extends BaseDAO<BasicTable> {
	BasicTableDAO() {
		super(BasicTable.class);
	}
}
