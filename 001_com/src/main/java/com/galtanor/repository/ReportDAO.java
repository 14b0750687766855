/*
 * Data access for reports through the generic base DAO only.
 */
package com.galtanor.repository;

public class ReportDAO extends BaseDAO<Report> {
	ReportDAO() {
		super(Report.class);
	}
}
