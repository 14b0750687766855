/*
 * An export-page task; it reads reportId from its JSON define.
 */
package bof.scheduletask.task;

import net.sf.json.JSONObject;

import bof.scheduletask.TaskType;

/**
 * 导出页面的任务。
 */
public class ExportPageTaskBO extends TaskBO {

	ExportPageTaskBO(String id, JSONObject define) {
		super(id, TaskType.EXPORTPAGE, define);
	}

	public String getReportId() {
		// Null when the define has no reportId key.
		return define.optString("reportId", null);
	}
}
