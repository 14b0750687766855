/*
 * Finds table links by data source.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Restrictions;

public class TableLinkDAO extends BaseDAO<TableLink> {
	TableLinkDAO() {
		super(TableLink.class);
	}

	/**
	 * 源表属于该数据源的关联
	 */
	@SuppressWarnings("unchecked")
	public List<TableLink> getByDataSource(String dsId) {
		// Joins srcTable as t, so a link is found only through its source table's data source, not
		// its destination's.
		return createCriteria().createAlias("srcTable", "t").add(Restrictions.eq("t.dataSource.id", dsId)).list();
	}
}
