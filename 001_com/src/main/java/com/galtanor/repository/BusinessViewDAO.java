/*
 * Binds BaseDAO to BusinessView; only this package can construct it.
 */
package com.galtanor.repository;

public class BusinessViewDAO extends BaseDAO<BusinessView> {
	BusinessViewDAO() {
		super(BusinessView.class);
	}
}
