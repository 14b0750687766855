/*
 * Removes session samples that fall in a time window.
 */
package com.galtanor.repository;

import java.util.Date;

public class SessionStatisticsDAO extends BaseDAO<SessionStatistics> {
	public SessionStatisticsDAO() {
		super(SessionStatistics.class);
	}

	/**
	 * 删除采样时间在[from, to)内的记录，返回删除的条数
	 */
	public int delete(Date from, Date to) {
		// Bulk HQL delete on a half-open range, so passing the same value for from and to removes
		// nothing.
		return getSession().createQuery("delete from SessionStatistics where currenttime >= ? and currenttime < ?")
				.setTimestamp(0, from).setTimestamp(1, to).executeUpdate();
	}
}
