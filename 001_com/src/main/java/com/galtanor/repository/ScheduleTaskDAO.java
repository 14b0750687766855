/*
 * Data access for scheduled tasks through the generic base DAO only.
 */
package com.galtanor.repository;

public class ScheduleTaskDAO extends BaseDAO<ScheduleTask> {
	ScheduleTaskDAO() {
		super(ScheduleTask.class);
	}
}
