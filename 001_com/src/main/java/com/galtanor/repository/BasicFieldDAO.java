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
		return (BasicField) createCriteria().add(Restrictions.eq("table.id", tableId))
				.add(Restrictions.eq("alias", alias)).setMaxResults(1).uniqueResult();
	}
}
