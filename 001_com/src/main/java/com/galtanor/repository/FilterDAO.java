/*
 * Adds lookups of filters by data source id or by theme id to BaseDAO.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Restrictions;

public class FilterDAO extends BaseDAO<Filter> {
	FilterDAO() {
		super(Filter.class);
	}

	/**
	 * Criteria.list returns a raw List, hence the unchecked suppression; an id with no filters
	 * gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<Filter> getByDS(String dsId) {
		return createCriteria().add(Restrictions.eq("dataSourceId", dsId)).list();
	}

	@SuppressWarnings("unchecked")
	public List<Filter> getByTheme(String themeId) {
		return createCriteria().add(Restrictions.eq("themeId", themeId)).list();
	}
}
