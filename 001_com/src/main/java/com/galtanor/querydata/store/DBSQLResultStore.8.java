package com.galtanor.querydata.store;

import bof.config.ISystemConfig;
import bof.oltp.GaltaNorModule;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import com.galtanor.util.SysParams;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.dialect.DB2400Dialect;

/**
 * Runs SQL statements for a page of results, applying the paging rules of each
 * database type, and runs prepared SQL lists.
 */
public class DBSQLResultStore extends SQLResultStore {

 
	
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	private boolean isWriteSQLExecuteLog = false;
	
	/* 
	 * 返回指定页号的结果集
	 */
	private ResultSet runSQL(Connection dbConn, String sql, int pageNum, int maxRows) throws SQLException 
	{
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;
		
		long startTime = System.currentTimeMillis();
		
		switch(viewState.getDbType())
		{
			case MSSQL:
				sql = SQLLimits.sqlserverLimit(sql, getRowsPerPage() * pageNum, maxRows);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				runningStat = dbPrep;
				dbRs = dbPrep.executeQuery();
				break;
			case ORACLE:
				sql = SQLLimits.oracleLimit(sql, getRowsPerPage() * pageNum, maxRows);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				runningStat = dbPrep;
				dbRs = dbPrep.executeQuery();
				break;
			case DB2:
			case DB2_V9:
			{
				// The first page binds a row count alone. Later pages bind the start offset and
				// the end offset.
				if(pageNum == 0)
				{
					sql = SQLLimits.db2Limit(sql, false);
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					runningStat = dbPrep;
					dbPrep.setInt(1, maxRows);
				}
				else
				{
					sql = SQLLimits.db2Limit(sql, true);
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					runningStat = dbPrep;
					dbPrep.setInt(1, getRowsPerPage() * pageNum);
					dbPrep.setInt(2, getRowsPerPage() * pageNum + maxRows);
				}
				dbRs = dbPrep.executeQuery();
				break;
			}
			case DB2_400:
			{
				if(pageNum == 0)
				{
					sql = new DB2400Dialect().getLimitString(sql, false);
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					runningStat = dbPrep;
					dbPrep.setInt(1, maxRows);
				}
				else
				{
					sql = new DB2400Dialect().getLimitString(sql, true);
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					runningStat = dbPrep;
					dbPrep.setInt(1, getRowsPerPage() * pageNum);
					dbPrep.setInt(2, getRowsPerPage() * pageNum+ maxRows);
				}
				dbRs = dbPrep.executeQuery();
				break;
			}
			case INFORMIX:
			{
				ResultSet tmpRs;
				boolean hasRs;
				List<String> str;
				int i,len;
				
				if(pageNum == 0) 
				{
					// The last piece is the query. Earlier pieces run first, and their result sets
					// are closed unread.
					str = StringUtil.split(sql, ";");
					len = str.size()-1;
					for(i = 0;i<len;i++) {
						dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
						hasRs = dbPrep.execute();
						if(hasRs)
						{
							tmpRs = dbPrep.getResultSet();
							tmpRs.close();
						}
						dbPrep.close();
					}
					dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(str.size()-1));
					dbPrep.setMaxRows(maxRows);
					runningStat = dbPrep;
					dbRs = dbPrep.executeQuery();
				}
				else
				{
					str = StringUtil.split(sql, ";");
					len = str.size()-1;
					for(i = 0;i<len;i++) 
					{
						dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
						hasRs = dbPrep.execute();
						if(hasRs)
						{
							tmpRs = dbPrep.getResultSet();
							tmpRs.close();
						}
						dbPrep.close();
					}
					dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(str.size()-1),ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
					runningStat = dbPrep;
					dbPrep.setMaxRows(maxRows +getRowsPerPage() * pageNum + 1);
					dbRs = dbPrep.executeQuery();
					// The cursor stops on the last row of the previous page, so the next call to
					// next() returns the page's first row; with 20 rows per page and page 2 it
					// stops on row 40. The max rows limit is raised by that offset plus one so
					// that the page's rows are still within it.
					dbRs.absolute(getRowsPerPage() * pageNum);
				}
				break;
			}
			case MYSQL:
				sql = SQLLimits.mysqlLimit(sql, getRowsPerPage() * pageNum, maxRows);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				runningStat = dbPrep;
				dbRs = dbPrep.executeQuery();
				break;
			case TERADATA:
			case TERADATA_V12:
			{
				if(sql.toLowerCase().indexOf("qualify") < 0){
					// The Teradata bounds start at 1, so page 2 with 20 rows per page asks for
					// rows 41 to 40 + maxRows.
					sql = SQLLimits.teradataLimit(sql, getRowsPerPage() * pageNum+1, getRowsPerPage() * pageNum + maxRows);
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					runningStat = dbPrep;
					dbRs = dbPrep.executeQuery();
				} else{
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					dbPrep.setMaxRows(maxRows);
					runningStat = dbPrep;
					dbRs = dbPrep.executeQuery();
					// A query with a QUALIFY clause is run as written, and the rows of earlier
					// pages are stepped over with next().
					int index = 0,to = getRowsPerPage() * pageNum;
					while(++index<=to && dbRs.next());
				}
				break;
			}
			default:
			{
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				int to = getRowsPerPage() * pageNum, index = 0;
				if(getView().isEnabledCache()) {
					ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
					// With the cache enabled, the configured row limit replaces the one passed in,
					// defaulting to 1000.
					maxRows = config==null?1000:Integer.parseInt(config.getValue());
				}
				// At least one full page is always fetched.
				maxRows = Math.max(maxRows, viewState.getRowsPerPage());
				
				try {
					// Skipped rows count toward the limit, so the limit is the offset plus
					// maxRows, for example 40 + 1000.
					dbPrep.setMaxRows(to + maxRows);//有些驱动不支持该操作，需要全部捕获
				} catch (SQLException e) {
				}
				
				runningStat = dbPrep;
				dbRs = dbPrep.executeQuery();
				
				while(++index<=to && dbRs.next());
			}
		}
		
		long runningTime = System.currentTimeMillis() - startTime;
		if(isWriteSQLExecuteLog){
			writeSQLExecuteLog(runningTime, sql);
		}
		return dbRs;
	}
	
	// 以前台的结果集形式返回
	private ResultSet runRawSQL(Connection dbConn, String sql, int pageNum) throws SQLException {
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;

		dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
		runningStat = dbPrep;
		int to = getRowsPerPage() * pageNum;
		// A negative product, from a negative page number or an overflow, is treated as skipping
		// as far as possible.
		if(to<0) to = Integer.MAX_VALUE;
		ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
		int maxRows = config==null?1000:Integer.parseInt(config.getValue());
		maxRows = Math.max(maxRows, viewState.getRowsPerPage());
		// 防止 to + maxRows 溢出
		if(Integer.MAX_VALUE - to < maxRows) to = Integer.MAX_VALUE - maxRows;

		// 需要全部捕获，有些驱动不支持该操作
		try {
			dbPrep.setMaxRows(to + maxRows);
		} catch (SQLException e) {
		}
		
		long startTime = System.currentTimeMillis();
		
		dbRs = dbPrep.executeQuery();
		
		long runningTime = System.currentTimeMillis() - startTime;
		if(isWriteSQLExecuteLog){
			writeSQLExecuteLog(runningTime, sql);
		}
		
		int index = 0;
		boolean b = true;
		while(++index<=to && (b=dbRs.next()));
		
		if(!b){
			// On DB2 the result set cannot be moved again once next() has returned false. The
			// query is run again and moved only over the rows that exist; with 15 rows and a
			// target of 40, next() fails at index 16, so 15 rows are stepped over.
			DBType dbType = viewState.getDbType();
			if(dbType==DBType.DB2 || dbType==DBType.DB2_400 || dbType==DBType.DB2_V9){
				// 因为 移位 dbRs.next()false后不能再使用，如需再次移位，需要重新生成结果集
				to = index - 1;
				index = 0;
				dbRs = dbPrep.executeQuery();
				while(++index<=to && dbRs.next());
			}
		}
		
		return dbRs;
	}
	
	/**
	 * Empty entries are skipped. The statement is closed even when a statement fails, and errors
	 * from closing it are ignored.
	 */
	public void runPrepareSQL(Connection dbConn,String[] sqlList) throws SQLException {
		Statement dbStat = dbConn.createStatement();
		try{
			ResultSet dbRs;
			boolean hasRs;
			for(int i = 0;i<sqlList.length;i++) 
			{
				if(!StringUtil.isNullOrEmpty(sqlList[i])) {
					log.info("PrepareSQL["+i+"]:"+sqlList[i]);
					long startTime = System.currentTimeMillis();
					hasRs = dbStat.execute(sqlList[i]);
					long runningTime = System.currentTimeMillis() - startTime;
					if(isWriteSQLExecuteLog){
						writeSQLExecuteLog(runningTime, sqlList[i]);
					}
					if(hasRs) 
					{
						dbRs = dbStat.getResultSet();
						dbRs.close();
					}
				}
			}
		}finally{
			try {
				dbStat.close();
			} catch (SQLException ex) {}
		}
	}
	

}
