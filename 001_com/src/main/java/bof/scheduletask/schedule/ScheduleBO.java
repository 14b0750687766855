/*
 * Holds a schedule's tasks in their defined order.
 */
package bof.scheduletask.schedule;

import java.util.List;

import bof.scheduletask.ITask;

/**
 * 计划：按顺序执行的一组任务。
 */
public class ScheduleBO {

	private final List<ITask> tasks;

	/**
	 * Package-private, so only code in this package, such as ScheduleFactory, builds schedules.
	 */
	ScheduleBO(List<ITask> tasks) {
		this.tasks = tasks;
	}

	public List<ITask> getAlltask() {
		return tasks;
	}
}
