package com.galtanor.querydata.store;

import bof.BOFException;
import bof.config.ISystemConfig;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.SysParams;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

public class DBSQLResultStore extends SQLResultStore {

    private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

    protected String dataTableId = new StringBuilder("T").append(SessionUUIDGenerator.generateShortId()).toString();
    protected boolean tooMuchRows;
    /** 执行前，对展现的列是否已经作过虚列的数据筛选及过滤 */
    protected boolean hasFilterWhenExeInDB;

    private int startPage = -1;
    private int endPage = -1;
    private boolean isWriteSQLExecuteLog = false;
    
    private int executeInDatabase(int pageNum) {

		BusinessViewBO view = getView();
		if (view.getQueryType() == CatalogElementType.JAVA_BUSINESS_VIEW) {
			return executeInJavaQuery(pageNum);
		}
		this.tooMuchRows = false;
		this.hasFilterWhenExeInDB = viewState.getSimpleFilter() != null
				&& viewState.getSimpleFilter().getExpression(viewState.getDbType()) != null;
		this.startPage = pageNum;

		String sql = null;
		String charset = view.getDataSource() == null ? null : view.getDataSource().getDbCharset();
		boolean isProcedureView = view.isProcedureView();
		CatalogElementType queryType = view.getQueryType();
		Expression expr = view.getTableExpression();

		// 设置当前版本的用户传入参数到 expressionPart中。
		SQLBuilder.setParametersValue(expr, viewState);

		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		Connection memConn = null;
		PreparedStatement memStat = null;

		try {
			dbConn = ConnectionPool.getInstance().getConnection(view.getDataSourceID());
			// Execution logging applies to every data source except this one and is reset in
			// finally.
			if(!"DS.SYSTEM知识库".equals(view.getDataSourceID())){
				this.isWriteSQLExecuteLog = true;
			}
			
			if (dbConn.getMetaData().supportsTransactions() && view.getDataSource().getTransactionIsolation() != 0) {
				dbConn.setAutoCommit(false);
			} else {
				dbConn.setAutoCommit(true);
			}
			// 如果不是存储过程类型，需要执行prepare sql。
			if (!isProcedureView) {
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				// Splits on a semicolon plus any following spaces and line breaks, so "a;\nb" runs
				// as "a" and "b".
				runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));
			}

			// 设置显示数据最大行数。
			int maxRows = viewState.getRowsPerPage();
			if (view.isEnabledCache()) {
				ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
				// If the setting is missing the limit is 1000. A non-numeric value throws, and the
				// catch below wraps it as SQL_ERROR_FOR_GET_DATA.
				maxRows = (config == null ? 1000 : Integer.parseInt(config.getValue()));
			}
			// The limit is never below one page, even when the cache limit is smaller.
			maxRows = Math.max(maxRows, viewState.getRowsPerPage());
			// 执行SQL并将数据写入到临时表中。
			if (!isProcedureView) {
				if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
					sql = SQLBuilder.getRawSQL(expr, viewState);
					sql = sql.replaceAll("\\s+", " ");
					dbRs = runRawSQL(dbConn, sql, pageNum);
					resetDetectOutputFields(dbRs);
				} else {
					sql = SQLBuilder.getSQL(expr, viewState);
					dbRs = runSQL(dbConn, sql, pageNum, maxRows);
				}
			} else {
				dbRs = runProcedure(dbConn, viewState.getDbType(), pageNum, maxRows);
			}
			dbStat = dbRs.getStatement();

			// 创建insert语句
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			memConn = getCurrentConnection();
			if (viewState.getDbType() == DBType.INFORMIX && isProcedureView) {
				initDataTable();
			} else {
				initDataTable(dbRs.getMetaData());
			}
			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(this.dataTableId).append(" values(");
			for (int i = 0; i < rsMeta.getColumnCount(); i++) {
				memSQL.append("?,");
			}
			// Replaces the trailing comma, so three columns give "values(?,?,?)".
			memSQL.setCharAt(memSQL.length() - 1, ')');
			memStat = JdbcUtil.prepareStatement(memConn, memSQL.toString());

			// 执行insert语句，将数据插入内存表。
			this.rowsCount = 0;
			// next() runs before the limit check, so one more source row is consumed when the
			// limit is reached.
			while (dbRs.next() && this.rowsCount < maxRows) {
				// With batch size 100, the flush at the 100th row sends rows 1 to 99; the 100th
				// row is added afterwards and goes out with the next batch.
				if ((getBatchSize() > 0) && (++this.rowsCount % getBatchSize() == 0)) {
					memStat.executeBatch();
				}
				Object objectValue = null;
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					switch (rsMeta.getColumnType(i)) {
					case Types.NUMERIC: // 2
					case Types.DECIMAL: // 3
					case Types.FLOAT: // 6
					case Types.DOUBLE: // 8
						double dv = dbRs.getDouble(i);
						// getDouble returns 0 for SQL NULL, so wasNull is needed to keep NULL
						// distinct from zero.
						if (dbRs.wasNull()) {
							memStat.setNull(i, Types.DOUBLE);
						} else {
							memStat.setDouble(i, dv);
						}
						break;
					case Types.REAL: // 7
						float fv = dbRs.getFloat(i);
						if (dbRs.wasNull()) {
							memStat.setNull(i, Types.FLOAT);
						} else {
							memStat.setFloat(i, fv);
						}
						break;
					case Types.BIT: // -7
					case Types.TINYINT: // -6
					case Types.SMALLINT: // 5
					case Types.INTEGER: // 4
						int iv = dbRs.getInt(i);
						if (dbRs.wasNull()) {
							memStat.setNull(i, Types.INTEGER);
						} else {
							memStat.setInt(i, iv);
						}
						break;
					case Types.BIGINT: // -5
						// BIGINT is copied as a double, so values above 2^53 are rounded.
						double bigintValue = dbRs.getDouble(i);
						if (dbRs.wasNull()) {
							memStat.setNull(i, Types.BIGINT);
						} else {
							memStat.setDouble(i, bigintValue);
						}
						break;
					case Types.DATE: // 91
						if (getBusinessViewState().getDbType() == DBType.ORACLE) {
							objectValue = dbRs.getTimestamp(i);
							memStat.setTimestamp(i, (Timestamp) objectValue);
						}else{
							objectValue = dbRs.getDate(i);
							memStat.setDate(i, (Date) objectValue);
						}
						break;
					case Types.TIME: // 92
						Time t = dbRs.getTime(i);
						memStat.setTime(i, t);
						break;
					case Types.TIMESTAMP: // 93
						Timestamp ts = dbRs.getTimestamp(i);
						memStat.setTimestamp(i, ts);
						break;
					case Types.CHAR: // 1
					case Types.VARCHAR: // 12
					case Types.LONGVARCHAR: // -1
						String oldStr = dbRs.getString(i);
						String newStr = oldStr;
						newStr = StringUtil.changeCharsetFrom(oldStr, charset);
						memStat.setString(i, newStr);
						break;
					// Column types not listed above are stored as empty strings.
					default:
						memStat.setString(i, "");
					}
				}

				if ((getBatchSize() > 0)) {
					memStat.addBatch();
				} else {
					memStat.executeUpdate();
				}
			}

			if (viewState.getDbType() == DBType.INFORMIX) {
				this.tooMuchRows = true;
			}

			// 计算结束页
			this.endPage = this.startPage + (this.rowsCount / viewState.getRowsPerPage());
			if (this.rowsCount < maxRows) {
				this.endPage++;
			}
			if (this.endPage == this.startPage) {
				this.endPage++;
			}

			// Sends the rows still pending in the last partial batch.
			if ((getBatchSize() > 0 && this.rowsCount > 0)) {
				memStat.executeBatch();
			}

			// Only a first page that fits entirely below maxRows returns an exact count. Otherwise
			// the source is marked as holding more rows, and a negative dataRows is reported as
			// Integer.MAX_VALUE.
			if (pageNum == 0 && this.rowsCount < maxRows) {
				return this.rowsCount;
			} 
			dbRs.close();
			dbStat.close();

			this.tooMuchRows = true; // the data in db is too much

			if (this.dataRows < 0) {
				return Integer.MAX_VALUE;
			}
			return this.dataRows;

		} catch (BOFException ex) {
			throw ex;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR_FOR_GET_DATA, e)
					.setDetail(sql + ";" + e.getMessage());
		} finally {
			// Cleanup SQL runs even after a failure. A cleanup failure is only logged, and the
			// inner finally still closes the connection.
			try {
				closeDBObject(dbRs, dbStat, null);
				if (expr != null && dbConn != null) {
					try {
						runPrepareSQL(dbConn, expr.getSQLPart().getCleanupSqlStr().split(";(( )*(\\n|\\r)+)?"));
					} catch (SQLException e) {
						log.warn("Run Clean Up fail.", e);
					}
				}
				cleanup(dbConn);
				closeDBObject(null, memStat, null);
			} finally {
				closeDBObject(null, null, dbConn);

				this.isWriteSQLExecuteLog = false;
			}
		}
	}
   
}
