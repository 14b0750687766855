/*
 * JobService.Job calls putResult once for each job it registers, passing a queue that already
 * holds that job's task.
 */
package com.galtanor.client.simplereport;

import java.util.concurrent.BlockingQueue;

/**
 * 保存后台任务结果队列的对象：每个任务ID一个队列，队列中放入该任务的 Future。
 */
public interface IFutureHolder {

	void putResult(String id, BlockingQueue queue);

	/**
	 * 取出并移除任务ID对应的队列，没有时返回null。
	 */
	BlockingQueue takeResult(String id);
}
