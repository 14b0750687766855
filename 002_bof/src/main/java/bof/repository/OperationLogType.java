/*
 * Read-only logging switch for one operation type, whose id is the type name.
 */
package bof.repository;

/**
 * 一种操作类型（OperationType的名称）是否写日志
 */
public class OperationLogType {
	private String id;
	private boolean writeLog;

	OperationLogType() {
	}

	public String getId() {
		return id;
	}

	public boolean isWriteLog() {
		return writeLog;
	}
}
