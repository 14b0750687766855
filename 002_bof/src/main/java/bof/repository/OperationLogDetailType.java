/*
 * Tells whether a detail value is plain text or SQL text.
 */
package bof.repository;

/**
 * 操作日志明细的内容类型
 */
public enum OperationLogDetailType {
	STRING,
	SQL
}
