/*
 * Loads a task record and builds the TaskBO subclass named by the type field of its define.
 */
package bof.scheduletask.task;

import net.sf.json.JSONObject;

import bof.scheduletask.TaskType;
import bof.util.StringUtil;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ScheduleTask;

/**
 * 由计划任务记录建立任务；记录的定义为 JSON：{"type":任务类型, 其余为该类型的属性}。
 */
public class TaskFactory {

	/** 记录不存在或没有定义时返回 null */
	public static TaskBO load(String id) {
		ScheduleTask task = GaltaNorDAOFactory.getScheduleTaskDAO().load(id);
		if (task == null || StringUtil.isNullOrEmpty(task.getDefine())) {
			return null;
		}
		JSONObject define = new JSONObject(task.getDefine());
		// A missing type key, or a name outside TaskType, throws rather than returning null. Only
		// EXPORTPAGE reaches the default branch, because valueOf accepts enum names only.
		switch (TaskType.valueOf(define.getString("type"))) {
		case SELFDEFINE:
			// The record id, not a JSON field, becomes the task id.
			return new SelfDefineTaskBO(id, define);
		case FILLDATA:
			return new FillDataTaskBO(id, define);
		case EXPORTREPORT:
			return new ExportReportTaskBO(id, define);
		default:
			return new ExportPageTaskBO(id, define);
		}
	}
}
