/*
 * Error codes, each with a fixed message, for the query and report engine. They are passed to
 * BOFException, as in MetaDataServiceImpl, which attaches a detail such as the id that was not
 * found.
 */
package com.galtanor;

import bof.IErrorCode;

/**
 * Error codes of the query and report engine, each with its message.
 */
public enum GaltaNorErrorCode implements IErrorCode {
	/**
	 * ordinal() follows declaration order, so inserting a constant anywhere but the end shifts the
	 * ordinal of every constant after it.
	 */
	UNKOWN_ERROR("未知错误"),
	XML_ERROR("XML解析错误"),
	TYPE_ERROR("类型错误"),
	/**
	 * Constant names are used exactly as spelled; name() and valueOf depend on that spelling.
	 */
	CLIENT_USER_NOT_LOGIN("用户没有登录或会话已过期"),
	NO_PERMISSION("没有权限"),
	CATALOG_ELEMENT_NOT_FOUND("没有找到资源"),
	CATALOG_ELEMENT_TYPE_ERROR("资源类型错误"),
	CONNECTION_POOL_NOT_INITIAL("连接池没有初始化"),
	BUSINESSVIEW_CLIENT_ERROR("业务视图操作错误"),
	BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND("没有找到业务视图的Excel模板"),
	BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR("创建运行时字段错误"),
	BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST("运行时字段不存在"),
	BUSINESSVIEW_SELECT_FIELD_NULL("业务视图没有选择字段"),
	BUSINESSVIEW_SET_PROP_ERROR("设置业务视图属性错误"),
	BUSINESSVIEW_VIEW_DELETED("业务视图已被删除"),
	BUSINESSVIEW_WARN_REF_FIELD_NULL("预警引用的字段不存在"),
	COPY_CALC_FIELD_DIFFERENCE_DATASOURCE("不能复制其他数据源的计算字段"),
	COPY_FILTER_DIFFERENCE_DATASOURCE("不能复制其他数据源的过滤器"),
	DATE_FORMAT_ERROR("日期格式错误"),
	EXCEED_QUERY_MAX_ROW("查询结果超过最大行数"),
	EXPORT_ERROR("导出错误"),
	EXPORT_REPORT_COLUMN_NOT_FOUND("没有找到导出报表的列"),
	EXPORT_REPORT_NOT_FOUND("没有找到要导出的报表"),
	EXPORT_TYPE_ERROR("导出类型错误"),
	EXPR_PARAME_NULL_VALUE("表达式参数值为空"),
	EXPR_SYNTAX_ERROR("表达式语法错误"),
	FUNCTION_CANNOT_INIT("函数不能初始化"),
	FUNCTION_PARAM_NOT_COMPATIBLE("函数参数不兼容"),
	JAVA_QUERY_DEFINE_CLASS_ERROR("Java查询类错误"),
	JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT("Java查询不支持重复的计算字段"),
	META_BIZ_THEME_NOT_EXIST("业务主题不存在"),
	META_DATASOURCE_NOT_EXIST("数据源不存在"),
	META_FILTER_NOT_EXIST("过滤器不存在"),
	META_PROC_NOT_EXISTS("存储过程不存在"),
	NOT_EXIST_QUERY_OBJECT("查询对象不存在"),
	PARAM_TYPE_ERROR("参数类型错误"),
	PARAM_VALUE_ERROR("参数值错误"),
	PORTALPAGE_NOT_EXIST("门户页面不存在"),
	REPORT_CLIENT_ERROR("报表操作错误"),
	REPORT_NOT_EXIST("报表不存在"),
	REPORT_PARAM_NOT_EXIST("报表参数不存在"),
	RESOURCE_HAS_AUDIT("资源已审核"),
	RESOURCE_NOT_AUDIT("资源没有审核"),
	SESSION_MANAGE_NO_PERMISSION("没有会话管理权限"),
	SESSION_MANAGE_REMOTE_EXCEPTION("远程会话管理错误"),
	SQL_ERROR("SQL执行错误"),
	SQL_ERROR_FOR_GET_DATA("取数据时SQL执行错误"),
	SQL_ERROR_FOR_GET_TOTAL_ROW("取总行数时SQL执行错误"),
	SQL_MSSQL_TYPE_ERROR("SQL Server数据类型错误"),
	SQL_TYPE_ERROR("SQL数据类型错误"),
	SQL_UNSUPPORTED_TYPE_EXPLAIN("该数据库不支持执行计划"),
	TABLE_NOT_EXIST("表不存在"),
	USER_PROPERTY_NOT_EXIST("用户属性不存在");

	/**
	 * Set once per constant and never changed afterwards.
	 */
	private final String msg;

	private GaltaNorErrorCode(String msg) {
		this.msg = msg;
	}

	/**
	 * The message is the same for every use of a code. Case-specific text travels separately
	 * through setDetail, as MetaDataServiceImpl does.
	 */
	public String getMsg() {
		return msg;
	}
}
