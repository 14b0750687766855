/*
 * DAO for table fields. It adds a lookup by alias within one table and a delete that first clears
 * dependent table links.
 */
package com.galtanor.repository;

import org.hibernate.criterion.Restrictions;

public class BasicFieldDAO extends BaseDAO<BasicField> {
	BasicFieldDAO() {
		super(BasicField.class);
	}

	/**
	 * 表中指定别名的字段，没有时返回null
	 */
	public BasicField getByAlias(String tableId, String alias) {
		// setMaxResults(1) keeps uniqueResult from failing when several fields share the alias;
		// with no ordering given, which of them comes back is unspecified.
		return (BasicField) createCriteria().add(Restrictions.eq("table.id", tableId))
				.add(Restrictions.eq("alias", alias)).setMaxResults(1).uniqueResult();
	}

	/**
	 * 先删以它为端点的表关联，再从所属表的字段集合中去掉, 否则表的级联会把它重新保存
	 */
	@Override
	public void delete(BasicField field) {
		for (Object link : getSession().createCriteria(TableLink.class)
				.add(Restrictions.or(Restrictions.eq("srcField", field), Restrictions.eq("destField", field))).list()) {
			getSession().delete(link);
		}
		if (field.getTable() != null && field.getTable().getFields() != null) {
			field.getTable().getFields().remove(field);
		}
		super.delete(field);
	}
}
