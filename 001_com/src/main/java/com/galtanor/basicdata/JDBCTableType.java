package com.galtanor.basicdata;

/**
 * 数据库对象的种类(由JDBC元数据读出): 表、视图、存储过程; MACRO为宏(以SQL文本执行的过程)
 */
public enum JDBCTableType {
	TABLE, VIEW, PROCEDURE, MACRO
}
