/*
 * Generic DAO for stored procedures, with no queries beyond those in BaseDAO.
 */
package com.galtanor.repository;

public class BasicProcedureDAO extends BaseDAO<BasicProcedure> {
	BasicProcedureDAO() {
		super(BasicProcedure.class);
	}
}
