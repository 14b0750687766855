/*
 * A task has an id and exactly one TaskType.
 */
package bof.scheduletask;

/**
 * 计划中的一个任务。
 */
public interface ITask {

	String getId();

	TaskType getType();
}
