/*
 * Each constant fixes its log label in the constructor, and getMsg returns it unchanged. Labels do
 * not depend on constant names, so renaming a constant leaves its log text alone.
 */
package com.galtanor.util;

/**
 * 操作日志的操作类型，getMsg() 是写入日志的操作名称。
 */
public enum OperationType {
	STARTUP("系统启动"),
	STOP("系统停止"),
	EXECUTE_SQL("执行SQL语句"),
	/**
	 * Visual queries use the unprefixed names and are the only kind with an EXPLAIN operation.
	 */
	BUSINESS_VIEW_CREATE("新建可视化查询"),
	BUSINESS_VIEW_UPDATE("修改可视化查询"),
	BUSINESS_VIEW_SEARCH("打开可视化查询"),
	BUSINESS_VIEW_EXPLAIN("查看查询执行计划"),
	/**
	 * Each other query kind repeats the CREATE, UPDATE and SEARCH trio under its own prefix.
	 */
	TEXT_BUSINESS_VIEW_CREATE("新建SQL查询"),
	TEXT_BUSINESS_VIEW_UPDATE("修改SQL查询"),
	TEXT_BUSINESS_VIEW_SEARCH("打开SQL查询"),
	RAWSQL_BUSINESS_VIEW_CREATE("新建原生SQL查询"),
	RAWSQL_BUSINESS_VIEW_UPDATE("修改原生SQL查询"),
	RAWSQL_BUSINESS_VIEW_SEARCH("打开原生SQL查询"),
	PROC_BUSINESS_VIEW_CREATE("新建存储过程查询"),
	PROC_BUSINESS_VIEW_UPDATE("修改存储过程查询"),
	PROC_BUSINESS_VIEW_SEARCH("打开存储过程查询"),
	JAVA_BUSINESS_VIEW_CREATE("新建Java查询"),
	JAVA_BUSINESS_VIEW_UPDATE("修改Java查询"),
	JAVA_BUSINESS_VIEW_SEARCH("打开Java查询"),
	SIMPLE_REPORT_CREATE("新建灵活报表"),
	SIMPLE_REPORT_UPDATE("修改灵活报表"),
	SIMPLE_REPORT_SEARCH("查询灵活报表"),
	EXPORT_SIMPLE_REPORT("导出灵活报表"),
	DATASOURCES_FILTER_CREATE("新建过滤器"),
	DATASOURCES_FILTER_UPDATE("修改过滤器"),
	ADVANCED_SECURITY_MACRO_CREATE("新建报表宏"),
	ADVANCED_SECURITY_MACRO_UPDATE("修改报表宏"),
	ADVANCED_SECURITY_JUMPRULE_CREATE("新建跳转规则"),
	ADVANCED_SECURITY_JUMPRULE_UPDATE("修改跳转规则"),
	FILE_RESOURCE_CREATE("新建文件资源"),
	FILE_RESOURCE_UPDATE("修改文件资源"),
	FILE_RESOURCE_OPEN("打开文件资源"),
	FILE_RESOURCE_DOWNLOAD("下载文件资源"),
	RESAUDIT_SUBMIT("提交资源审核"),
	RESAUDIT_DELETE("删除资源审核"),
	RESAUDIT_PASSED("资源审核通过"),
	RESAUDIT_NOPASS("资源审核不通过");

	/**
	 * Final and set once, so a constant's label cannot change at run time.
	 */
	private final String msg;

	private OperationType(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
