/*
 * Reads audit records for resources. getUnAuditResource limits the query to one row, so several
 * waiting records still return one record instead of making uniqueResult fail.
 */
package com.galtanor.repository;

import org.hibernate.criterion.Restrictions;

import com.galtanor.util.ResAuditStatus;

public class AuditDAO extends BaseDAO<ResAudit> {
	AuditDAO() {
		super(ResAudit.class);
	}

	/**
	 * 资源待审核的记录，没有时返回null
	 */
	public ResAudit getUnAuditResource(String resId) {
		return (ResAudit) createCriteria().add(Restrictions.eq("resId", resId))
				.add(Restrictions.eq("status", ResAuditStatus.WAITING)).setMaxResults(1).uniqueResult();
	}
}
