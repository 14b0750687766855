/*
 * Data access for favorites entries, relying entirely on the generic base DAO.
 */
package com.galtanor.repository;

public class MyfavoriteNodeDAO extends BaseDAO<MyfavoriteNode> {
	MyfavoriteNodeDAO() {
		super(MyfavoriteNode.class);
	}
}
