/*
 * Base task holding the record id, a fixed type and the parsed JSON define. Subclasses read their
 * own properties from the define.
 */
package bof.scheduletask.task;

import net.sf.json.JSONObject;

import bof.scheduletask.ITask;
import bof.scheduletask.TaskType;

/**
 * 任务，由计划任务记录的定义（JSON）得来。
 */
public class TaskBO implements ITask {

	private final String id;

	private final TaskType type;

	/**
	 * Protected so that subclass getters can read their own keys.
	 */
	protected final JSONObject define;

	protected TaskBO(String id, TaskType type, JSONObject define) {
		this.id = id;
		this.type = type;
		this.define = define;
	}

	public String getId() {
		return id;
	}

	public TaskType getType() {
		return type;
	}
}
