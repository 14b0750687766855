/*
 * A fill-data task that names a data source and a table in its JSON define.
 */
package bof.scheduletask.task;

import net.sf.json.JSONObject;

import bof.scheduletask.TaskType;

/**
 * 向数据源的表中填充数据的任务。
 */
public class FillDataTaskBO extends TaskBO {

	FillDataTaskBO(String id, JSONObject define) {
		super(id, TaskType.FILLDATA, define);
	}

	public String getDatasrcid() {
		// Each getter returns null when its key is absent.
		return define.optString("datasrcid", null);
	}

	public String getTableid() {
		return define.optString("tableid", null);
	}
}
