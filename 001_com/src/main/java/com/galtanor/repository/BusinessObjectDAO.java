/*
 * Binds BaseDAO to BusinessObject; only this package can construct it.
 */
package com.galtanor.repository;

public class BusinessObjectDAO extends BaseDAO<BusinessObject> {
	BusinessObjectDAO() {
		super(BusinessObject.class);
	}
}
