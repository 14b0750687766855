/*
 * Finds row permissions by data source, all at once, or the single rule in force for a table.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class RowPermissionDAO extends BaseDAO<RowPermission> {
	RowPermissionDAO() {
		super(RowPermission.class);
	}

	/**
	 * 数据源中各表的行权限
	 */
	@SuppressWarnings("unchecked")
	public List<RowPermission> findObjectsByDsID(String dsId) {
		// Joins to the owning table under alias t so the filter can read the table's data source
		// ID.
		return createCriteria().createAlias("table", "t").add(Restrictions.eq("t.dataSource.id", dsId)).list();
	}

	public List<RowPermission> getRowPermissionAll() {
		return findAll();
	}

	/**
	 * 表上启用的行权限中优先级最高（值最小）的一条，没有时返回null
	 */
	public RowPermission getByTableId(String tableId) {
		// Example: enabled rules with priorities 3, 1 and 2 give the priority-1 rule;
		// setMaxResults(1) stops uniqueResult from failing when several rows match.
		return (RowPermission) createCriteria().add(Restrictions.eq("table.id", tableId))
				.add(Restrictions.eq("isApplicable", true)).addOrder(Order.asc("priority"))
				.setMaxResults(1).uniqueResult();
	}
}
