/*
 * Adds to BaseDAO a lookup of attributes sharing a name or alias.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Restrictions;

public class BusinessAttributeDAO extends BaseDAO<BusinessAttribute> {
	BusinessAttributeDAO() {
		super(BusinessAttribute.class);
	}

	/**
	 * 业务对象中名称或别名相同的属性
	 */
	@SuppressWarnings("unchecked")
	public List<BusinessAttribute> findByAliasOrName(String bizObjectId, String name, String alias) {
		// The object id must match and then either name or alias; e.g. name "amount", alias "Amt"
		// returns each attribute of that object having either, once.
		return createCriteria().add(Restrictions.eq("object.id", bizObjectId))
				.add(Restrictions.or(Restrictions.eq("name", name), Restrictions.eq("alias", alias))).list();
	}
}
