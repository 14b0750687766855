/*
 * Opens JDBC connections through the shared ConnectionPool: the repository connection registered
 * under the name "res", or an ad-hoc one described by a database type name, server, database and
 * credentials. translateDriverInfo turns the type and names into a driver class and URL,
 * getConnection wraps them with a fresh id into a DefaultConnectionInfo for the pool, and
 * closeDBObject releases JDBC objects afterwards.
 */
package bof.util;

import bof.connectionpool.ConnectionPool;
import bof.connectionpool.DefaultConnectionInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbUtil {
	public static Connection getRepoConnection() throws Exception {
		return ConnectionPool.getInstance().getConnection("res");
	}
	
	public static Connection getConnection(String dbType, String dbServer, String dbName, String dbUser, String dbPass, String connName) throws Exception {
		DBType driverType = null;
		try {
			// Matching is case-insensitive, e.g. "mysql" gives MYSQL; an unknown or null type name
			// returns null instead of throwing.
			driverType = DBType.valueOf(dbType.toUpperCase());
		} catch (Exception e) {
			return null;
		}
		
		String[] drvInfo = translateDriverInfo(driverType, dbServer, dbName);
		if(drvInfo == null) return null;
		
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		// Each call describes the connection under a newly generated id.
		info.setId(UUIDGenerator.generate());
		info.setName(connName);
		info.setDriverType(driverType);
		info.setDriver(drvInfo[0]);
		info.setUrl(drvInfo[1]);
		info.setUser(dbUser);
		info.setPassword(dbPass);
		
		return ConnectionPool.getInstance().getConnection(info);
	}
	
	/**
	 * Returns {driver class name, JDBC URL}. The types that test serverName need it non-null.
	 */
	public static String[] translateDriverInfo(DBType dbType, String serverName, String dbName){
		String[] result = new String[2];
		
		switch(dbType){
			case DB2_400:
			case DB2:{
				result[0] = "COM.ibm.db2.jdbc.net.DB2Driver";
				// No default port is added for these DB2 types; serverName is used as given.
				result[1] = "jdbc:db2://"+serverName +"/"+dbName;
				break;
			}
			case DB2_V9:{
				result[0] = "com.ibm.db2.jcc.DB2Driver";
				if(serverName.indexOf(":") == -1)
					result[1] = "jdbc:db2://" + serverName + ":50000/" + dbName +":deferPrepares=false;";
				else
					result[1] = "jdbc:db2://" + serverName + "/" +dbName + ":deferPrepares=false;";
				break;
			}
			case MSSQL:{
				result[0] = "net.sourceforge.jtds.jdbc.Driver";
				if(serverName.indexOf(":") == -1)
					result[1] = "jdbc:jtds:sqlserver://" + serverName+":1433;databaseName="+dbName;
				else
					result[1] = "jdbc:jtds:sqlserver://" + serverName +";databaseName="+dbName;
				break;
			}
			case ORACLE:{
				result[0] = "oracle.jdbc.driver.OracleDriver";
				// In this branch serverName is the whole address and dbName is ignored.
				if(serverName.indexOf("(") != -1)  // TNS描述符格式, 如 (DESCRIPTION=(ADDRESS_LIST=(ADDRESS=...))(CONNECT_DATA=...))
					result[1] = "jdbc:oracle:thin:@" + serverName;
				else if(serverName.indexOf(":") == -1)
					result[1] = "jdbc:oracle:thin:@" + serverName+":1521:"+dbName;
				else
					result[1] = "jdbc:oracle:thin:@" + serverName+":"+dbName;
				break;
			}
			case ORACLE_OCI:{
				result[0] = "oracle.jdbc.driver.OracleDriver";
				// OCI uses serverName alone as the connect target; dbName is ignored.
				result[1] = "jdbc:oracle:oci:@" + serverName;
				break;
			}
			case INFORMIX:{
				result[0] = "com.informix.jdbc.IfxDriver";
				// serverName must already be a complete JDBC URL.
				result[1] = serverName;
				break;
			}
			case SYBASE:{
				result[0] = "net.sourceforge.jtds.jdbc.Driver";
				if(serverName.indexOf(":") == -1)
					result[1] = "jdbc:jtds:sybase://" + serverName+":5000;databaseName="+dbName+";CHARSET=cp936";
				else
					result[1] = "jdbc:jtds:sybase://" + serverName +";databaseName="+dbName+";CHARSET=cp936";
				break;
			}
			case MYSQL:{
				result[0] = "com.mysql.jdbc.Driver";
				result[1] = "jdbc:mysql://"+serverName+"/"+dbName;
				// A dbName containing '?' is taken to carry its own URL parameters, so the
				// Unicode/GBK defaults are appended only when it has none.
				if(dbName.indexOf("?") == -1){
					result[1] = result[1] + "?useUnicode=true&characterEncoding=GBK";
				}
				break;
			}

			case HSQL:{
				result[0] = "org.hsqldb.jdbcDriver";
				// serverName is ignored; dbName forms the whole location after the HSQLDB prefix.
				result[1] = "jdbc:hsqldb:"+dbName;
				break;
			}
			case TERADATA:{
				result[0] = "com.ncr.teradata.TeraDriver";
				result[1] = "jdbc:teradata://"+serverName+"/DataBase="+dbName+",LOB_SUPPORT=off,client_charset=gbk";
				break;
			}
			case TERADATA_V12:{
				// Differs from TERADATA only in the driver class name.
				result[0] = "com.teradata.jdbc.TeraDriver";
				result[1] = "jdbc:teradata://"+serverName+"/DataBase="+dbName+",LOB_SUPPORT=off,client_charset=gbk";
				break;
			}
			case POSTGRESQL: 
			case GREENPLUM:
			{
				result[0] = "org.postgresql.Driver";
				if(serverName.indexOf(":") == -1)
					result[1] = "jdbc:postgresql://" + serverName+":5432/"+dbName;
				else
					result[1] = "jdbc:postgresql://" + serverName +"/"+dbName;
				break;
			}
			case ODBC:
			case ACCESS:
			case EXCEL:{
				result[0] = "sun.jdbc.odbc.JdbcOdbcDriver";
				// As with INFORMIX, serverName must be the complete JDBC URL.
				result[1] = serverName ;
				break;
			}
			// DEFAULT has no mapping, so both array entries stay null.
			default:
				break;
		}			
		return result;
	}
	
	/**
	 * 关闭数据库连接对象
	 * @param rs
	 * @param stat
	 * @param dbConn
	 */
	public static void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
		// Closes result set, statement, then connection, each in its own try so one failure does
		// not skip the rest; SQLExceptions are discarded.
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (SQLException e) {}
		try {
			if (stat != null) {
				stat.close();
				stat = null;
			}
		} catch (SQLException e) {}
		try {
			if (dbConn != null) {
				dbConn.close();
				dbConn = null;
			}
		} catch (SQLException e) {}		
	}
}
