/*
 * Builds a schedule from a stored record whose JSON define lists task ids. Each task is loaded
 * through TaskFactory, and the tasks keep the order of the list.
 */
package bof.scheduletask.schedule;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import bof.scheduletask.ITask;
import bof.scheduletask.task.TaskBO;
import bof.scheduletask.task.TaskFactory;
import bof.util.StringUtil;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ScheduleTask;

/**
 * 由计划任务记录建立计划；记录的定义为 JSON：{"tasks":[任务id, ...]}。
 */
public class ScheduleFactory {

	/** 记录不存在或没有定义时返回 null；不存在的任务被略过 */
	public static ScheduleBO load(String id) {
		ScheduleTask schedule = GaltaNorDAOFactory.getScheduleTaskDAO().load(id);
		if (schedule == null || StringUtil.isNullOrEmpty(schedule.getDefine())) {
			return null;
		}
		List<ITask> tasks = new ArrayList<ITask>();
		// A define without a tasks array yields an empty schedule, not null.
		JSONArray ids = new JSONObject(schedule.getDefine()).optJSONArray("tasks");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			// Ids whose record is missing or has no define come back as null and are dropped. The
			// schedule can therefore hold fewer tasks than the define lists.
			TaskBO task = TaskFactory.load(ids.getString(i));
			if (task != null) {
				tasks.add(task);
			}
		}
		return new ScheduleBO(tasks);
	}
}
