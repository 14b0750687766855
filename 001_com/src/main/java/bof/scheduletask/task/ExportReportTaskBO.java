/*
 * An export-report task; it reads reportId from its JSON define.
 */
package bof.scheduletask.task;

import net.sf.json.JSONObject;

import bof.scheduletask.TaskType;

/**
 * 导出报表的任务。
 */
public class ExportReportTaskBO extends TaskBO {

	ExportReportTaskBO(String id, JSONObject define) {
		super(id, TaskType.EXPORTREPORT, define);
	}

	public String getReportId() {
		// Null when the define has no reportId key.
		return define.optString("reportId", null);
	}
}
