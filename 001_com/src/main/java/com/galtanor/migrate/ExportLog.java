/*
 * Writes a snapshot of heap and memory-pool usage to the error log when memory runs short.
 */
package com.galtanor.migrate;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

import org.apache.log4j.Logger;

/**
 * 内存不足时把内存使用情况写入日志。
 */
public class ExportLog {
	private static final Logger log = Logger.getLogger(ExportLog.class);

	public void heapDumpToLog() {
		Runtime runtime = Runtime.getRuntime();
		// All sizes are divided by 1024 and shown in KB, and the whole report goes out as a single
		// log entry.
		StringBuilder buf = new StringBuilder("内存不足。堆: 最大=").append(runtime.maxMemory() / 1024).append("K, 已分配=")
				.append(runtime.totalMemory() / 1024).append("K, 空闲=").append(runtime.freeMemory() / 1024).append("K");
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			MemoryUsage usage = pool.getUsage();
			buf.append("\n  ").append(pool.getName()).append(": 已用=").append(usage.getUsed() / 1024)
					.append("K, 最大=").append(usage.getMax() / 1024).append("K");
		}
		log.error(buf.toString());
	}
}
