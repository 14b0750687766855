/*
 * Writes, reads and deletes operation logs, with a per-type switch that decides whether a type is
 * logged.
 */
package bof.repository;

import java.util.List;

/**
 * 操作日志模块
 */
public interface IOperationLogModule {

	/**
	 * 该操作类型（OperationType的名称）是否写日志；没有设置的类型写日志
	 */
	boolean isWirteLog(String type);

	/**
	 * Same as the overload below, but with an empty detail list.
	 */
	void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId);

	void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId,
			List<OperationLogDetail> details);

	List<IOperationLog> getAllLogBySessionId(String sessionId);

	/**
	 * 删除时间在start与end之间（含两端，格式yyyy-MM-dd HH:mm）的日志，返回删除的条数，时间格式不对时返回-1
	 */
	int delete(String start, String end);
}
