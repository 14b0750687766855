/*
 * Looks up one UserProperty row by its name column through a Hibernate criteria query and wraps it
 * in a UserPropertyBO.
 */
package com.galtanor.repository;

import org.hibernate.criterion.Restrictions;

import com.galtanor.client.userproperty.UserPropertyBO;

public class UserPropertyDAO extends BaseDAO<UserProperty> {
	UserPropertyDAO() {
		super(UserProperty.class);
	}

	/**
	 * 按名称取用户属性，没有时返回null
	 */
	public UserPropertyBO getPropertyByName(String name) {
		// setMaxResults(1) keeps uniqueResult from failing when several rows share the name.
		UserProperty property = (UserProperty) createCriteria().add(Restrictions.eq("name", name))
				.setMaxResults(1).uniqueResult();
		return property == null ? null : new UserPropertyBO(property);
	}
}
