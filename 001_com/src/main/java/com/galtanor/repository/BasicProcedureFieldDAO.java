/*
 * Generic DAO for procedure result fields, with no queries beyond those in BaseDAO.
 */
package com.galtanor.repository;

public class BasicProcedureFieldDAO extends BaseDAO<BasicProcedureField> {
	BasicProcedureFieldDAO() {
		super(BasicProcedureField.class);
	}
}
