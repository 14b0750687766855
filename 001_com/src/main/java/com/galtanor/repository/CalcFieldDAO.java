/*
 * Binds BaseDAO to CalcField; only this package can construct it.
 */
package com.galtanor.repository;

public class CalcFieldDAO extends BaseDAO<CalcField> {
	CalcFieldDAO() {
		super(CalcField.class);
	}
}
