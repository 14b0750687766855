/*
 * Data access for portal layouts, using only the generic base DAO.
 */
package com.galtanor.repository;

public class PortalDAO extends BaseDAO<Portal> {
	PortalDAO() {
		super(Portal.class);
	}
}
