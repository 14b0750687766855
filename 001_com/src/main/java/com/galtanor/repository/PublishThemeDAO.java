/*
 * Data access for publish themes, adding one lookup by group.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Restrictions;

import com.galtanor.publish.PublishTheme;

public class PublishThemeDAO extends BaseDAO<PublishTheme> {
	PublishThemeDAO() {
		super(PublishTheme.class);
	}

	@SuppressWarnings("unchecked")
	public List<PublishTheme> getThemesByGroupId(String groupId) {
		// Exact match on groupId with no ordering added, so the database decides the order of the
		// results.
		return createCriteria().add(Restrictions.eq("groupId", groupId)).list();
	}
}
