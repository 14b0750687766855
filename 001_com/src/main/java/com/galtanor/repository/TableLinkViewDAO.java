/*
 * Lists table link views by data source.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Restrictions;

public class TableLinkViewDAO extends BaseDAO<TableLinkView> {
	TableLinkViewDAO() {
		super(TableLinkView.class);
	}

	@SuppressWarnings("unchecked")
	public List<TableLinkView> getByDsId(String dsId) {
		// Filters on the referenced data source's ID directly, with no alias needed.
		return createCriteria().add(Restrictions.eq("dataSource.id", dsId)).list();
	}
}
