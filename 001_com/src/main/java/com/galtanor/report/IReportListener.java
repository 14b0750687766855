/*
 * Declares callbacks for report events: a report saved or a simple report opened, identified by
 * report id, and, given the user, report id and query state, the points before counting rows,
 * around execution and before export.
 */
package com.galtanor.report;

import bof.user.IUser;

/**
 * 报表事件的监听者（扩展点），经GaltaNorModule.addReportListener登记
 */
public interface IReportListener {
	void onReportSaved(String reportId);

	void onSimpleReportOpen(String reportId);

	void onBeforeGetTotalRows(IUser user, String reportId, BusinessViewState state);

	void onBeforeExecute(IUser user, String reportId, BusinessViewState state);

	void onAfterExecute(IUser user, String reportId, BusinessViewState state);

	void onBeforeExport(IUser user, String reportId, BusinessViewState state);
}
