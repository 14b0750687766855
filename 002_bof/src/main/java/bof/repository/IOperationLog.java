package bof.repository;

/**
 * 一条操作日志
 */
public interface IOperationLog {
}
