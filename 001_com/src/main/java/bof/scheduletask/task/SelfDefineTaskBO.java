/*
 * A custom-script task whose template script comes from the JSON define.
 */
package bof.scheduletask.task;

import net.sf.json.JSONObject;

import bof.scheduletask.TaskType;

/**
 * 自定义脚本任务。
 */
public class SelfDefineTaskBO extends TaskBO {

	SelfDefineTaskBO(String id, JSONObject define) {
		super(id, TaskType.SELFDEFINE, define);
	}

	public String getTemplateScript() {
		// Null when templateScript is absent.
		return define.optString("templateScript", null);
	}
}
