/*
 * Adds a lookup by name to BaseDAO.
 */
package com.galtanor.repository;

import org.hibernate.criterion.Restrictions;

public class DataSourceDAO extends BaseDAO<DataSource> {
	DataSourceDAO() {
		super(DataSource.class);
	}

	/**
	 * 没有该名称的数据源时返回null
	 */
	public DataSource getByName(String name) {
		// setMaxResults(1) keeps uniqueResult from failing when names repeat; with no ordering,
		// which duplicate comes back is unspecified.
		return (DataSource) createCriteria().add(Restrictions.eq("name", name)).setMaxResults(1).uniqueResult();
	}
}
