/*
 * Binds BaseDAO to BusinessViewOutputField; only this package can construct it.
 */
package com.galtanor.repository;

public class BusinessViewFieldDAO extends BaseDAO<BusinessViewOutputField> {
	BusinessViewFieldDAO() {
		super(BusinessViewOutputField.class);
	}
}
