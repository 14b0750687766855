package bof.util;

/**
 * Database type definition
 */
public enum DBType {
	DB2,
	DB2_V9,
	DB2_400,
	INFORMIX,
	MYSQL,
	MSSQL,
	ORACLE,
	ORACLE_OCI,
	SYBASE,
	TERADATA,
	TERADATA_V12, 
	EXCEL, 
	ODBC, 
	ACCESS, 
	HSQL, 
	POSTGRESQL,
	//POSTGRESQL for greenplum. it's the same as POSTGRESQL.
	GREENPLUM,
	
	/**
	 * DEFAULT has no case in DbUtil.translateDriverInfo, so both results stay null.
	 */
	DEFAULT
}
