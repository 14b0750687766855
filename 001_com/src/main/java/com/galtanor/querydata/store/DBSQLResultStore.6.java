package com.galtanor.querydata.store;

import bof.BOFException;
import bof.config.ISystemConfig;
import bof.config.ISystemConfigService;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.querydata.CellData;
import com.galtanor.report.ReportField;
import com.galtanor.report.SubtotalFieldDefine;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.SysParams;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Result store that runs the view's SQL on a pooled JDBC connection for the view's data source. It
 * computes the subtotal row and the total row count.
 */
public class DBSQLResultStore extends SQLResultStore {
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	// 数据表的id，用来生成SQL语句
	protected String dataTableId = "T" + SessionUUIDGenerator.generateShortId();

	// 数据行数是否超过最大行数
	protected boolean tooMuchRows;
	
	private boolean isWriteSQLExecuteLog = false; 
	
	/*
	 * 取得汇总数据
	 */
	private List<CellData> getAggregateData() throws SQLException {
		String sql = null;
		List<CellData> result = new ArrayList<CellData>(viewState
				.getOutputFields().size());
		boolean isProcedureView = this.getView().isProcedureView();
		boolean isRawSqlView = this.getView().isRawSqlView();

		// 表表达式
		Expression expr = this.getView().getTableExpression();

		SQLBuilder.setParametersValue(expr, this.viewState);

		// 执行SQL返回该对象
		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;

		// 列名
		Map<String, String> tempFileNames = new HashMap<String, String>();
		// 非存储过程视图，列别名tempfileName=SessionUUIDGenerator.buildFieldTempID(fieldID)
		if (!isProcedureView) {
			tempFileNames.clear();
			for (BusinessViewOutputField field : this.getView().getFields()) {
				tempFileNames.put(field.getId(),
						SessionUUIDGenerator.buildFieldTempID(field.getId()));
			}
		}

		try {
			// 建联接
			dbConn = ConnectionPool.getInstance().getConnection(this.getView().getDataSourceID());
			// SQL execution time is logged only for data sources other than "DS.SYSTEM知识库". The
			// finally block resets the flag.
			if(!"DS.SYSTEM知识库".equals(this.getView().getDataSourceID())){
				isWriteSQLExecuteLog = true;
			}
			// 如系数据库支持事务,并指定了非NONE的事务类型
			if (dbConn.getMetaData().supportsTransactions()
					&& this.getView().getDataSource().getTransactionIsolation() != 0) {
				// 改上述连接为非自动提交
				dbConn.setAutoCommit(false);
			}

			if (!isProcedureView) {
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				// Splits on ";" optionally followed by spaces and one or more line breaks. For
				// example, "create t;  \n\nselect 1" gives "create t" and "select 1".
				this.runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));

				if (!isRawSqlView) {
					sql = SQLBuilder.getAggregateSQL(expr, viewState);

					// Informix receives the aggregate SQL as several ";"-separated parts. Every
					// part except the last is run for its side effects, and any result set it
					// returns is closed. Only the last part is queried. For "a;b;c", a and b are
					// run and c is queried.
					if(viewState.getDbType()!=DBType.INFORMIX){
						dbStat = dbConn.createStatement();
						long startTime = System.currentTimeMillis();
						dbRs = dbStat.executeQuery(sql);
						long runningTime = System.currentTimeMillis() - startTime;
						if(isWriteSQLExecuteLog){
							writeSQLExecuteLog(runningTime, sql);
						}
					}else{

						PreparedStatement dbPrep = null;
						List<String> parts = StringUtil.split(sql, ";");
						int len = parts.size()-1;
						for(int i=0;i<len;i++){
							dbPrep = JdbcUtil.prepareStatement(dbConn, parts.get(i));
							boolean hasRs = dbPrep.execute();
							if(hasRs){
								ResultSet tmpRs = dbPrep.getResultSet();
								tmpRs.close();
							}
							dbPrep.close();
						}
						dbPrep = JdbcUtil.prepareStatement(dbConn, parts.get(parts.size()-1));
						long startTime = System.currentTimeMillis();
						dbRs = dbPrep.executeQuery();
						long runningTime = System.currentTimeMillis() - startTime;
						if(isWriteSQLExecuteLog){
							writeSQLExecuteLog(runningTime, parts.get(parts.size()-1));
						}
					}
				}
			}

			// 取得数据类型
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			// 输出字段数据类型，做对比用
			ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];

			DataFormatBO format = new DataFormatBO(); // 数据格式化工具

			String[] formats = new String[dataTypes.length];

			List<ReportField> fields = viewState.getOutputFields();
			// Chooses each column's value type from its Y-axis subtotal method. COUNT and
			// DISTINCT_COUNT give INTEGER whatever the field type. NULL or no matching method
			// gives STRING. Any other method keeps the field's own type. If several definitions
			// match, the last non-null method wins.
			for (int i = 0; i < dataTypes.length; i++) {
				AggregateMethod method;
				AggregateMethod tmpMethod = null;
				for(SubtotalFieldDefine define: viewState.getSubtotal().getYAxis()){
					method = define.getType();
					if(method!=null && define.getId().equals(fields.get(i).getId())){
						tmpMethod = method;
					}
				}
				if (tmpMethod == AggregateMethod.COUNT || tmpMethod==AggregateMethod.DISTINCT_COUNT) {
					dataTypes[i] = ValueType.INTEGER;
				} else {
					if (tmpMethod==AggregateMethod.NULL || tmpMethod == null) {
						dataTypes[i] = ValueType.STRING;
					} else {
						dataTypes[i] = fields.get(i).getDataType();
					}
				}
				formats[i] = fields.get(i).getDataFormat();
			}

			List<String> columnIDs = viewState.getSubtotal().getXAxis();
			// 复制各列数据到结果数组
			while (dbRs.next()) {
				// Result column i is read as output field i-1, so the aggregate SQL must select
				// the fields in output-field order. Each row adds one cell per field to a single
				// flat list.
				for (int i = 1; i <= fields.size(); i++) {
					String colName = rsMeta.getColumnLabel(i);

					// 列标签为空时取列名
					if (StringUtil.isNullOrEmpty(colName))
						colName = rsMeta.getColumnName(i);

					CellData cell = new CellData();

					ValueType dataType = dataTypes[i - 1];
					cell.setType(dataType);

					// An empty label, "''" or "(constant)" marks a constant column, which gets a
					// null cell instead of a value.
					if (!(StringUtil.isNullOrEmpty(colName) || colName
							.equals("''") || colName.equals("(constant)"))) {
						switch (dataType) {
						case INTEGER:
							switch (rsMeta.getColumnType(i)) {
							case Types.BIGINT:
								Long longValue = dbRs.getLong(i);
								cell.setLongValue(longValue);
								cell.setDisplayValue(longValue.toString());
								break;
							case Types.DECIMAL:
								BigDecimal bigValue = dbRs.getBigDecimal(i);
								// The long value drops the fraction while the display keeps it.
								// For example, 12.7 is stored as 12 and shown as "12.7".
								cell.setLongValue(bigValue.longValue());
								cell.setDisplayValue(bigValue.toString());
								break;
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.LONGVARCHAR:
								try {
									String text = dbRs.getString(i);
									// Null or empty text leaves the cell unset. The wasNull check
									// below still flags SQL NULL.
									if(text != null && !text.equals("")){
										cell.setIntValue(Integer.parseInt(dbRs.getString(i)));
										cell.setDisplayValue(format
												.formatInteger(cell.getIntValue(),formats[i - 1]));
									}
									break;
								} catch (NumberFormatException ex) {
									throw new BOFException(
											GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '"
											+ viewState.getOutputFields()
													.get(i - 1).getAlias()
											+ "' 从字符串型转换成整型");
								}
							default:
								cell.setIntValue(dbRs.getInt(i));
								cell.setDisplayValue(format
										.formatInteger(cell.getIntValue(),formats[i - 1]));
								break;
							}

							// wasNull reports on the most recent getter call for this column.
							if (dbRs.wasNull())
								cell.setNull(true);
							break;

						case DOUBLE:
							switch (rsMeta.getColumnType(i)) {
							case Types.REAL:
							case Types.FLOAT:
								float floatValue = dbRs.getFloat(i);
								// Going through Float.toString avoids widening noise. A direct
								// widening of 0.1f gives 0.10000000149011612; this path gives 0.1.
								double doubleValue = Double.valueOf(Float
										.toString(floatValue));
								cell.setDoubleValue(doubleValue);
								break;
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.LONGVARCHAR:
								try {
									String text = dbRs.getString(i);
									if(text != null){
										cell.setDoubleValue(Double.parseDouble(dbRs.getString(i)));
									}
									break;
								} catch (NumberFormatException ex) {
									throw new BOFException(
											GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '"
											+ viewState.getOutputFields()
													.get(i - 1).getAlias()
											+ "' 从字符串型转换成整型");
								}

							default:
								cell.setDoubleValue(dbRs.getDouble(i));
								break;
							}

							cell.setDisplayValue(format
									.formatDouble(cell.getDoubleValue(),formats[i - 1]));
							if (dbRs.wasNull())
								cell.setNull(true);
							break;

						case STRING:
							cell.setStringValue(dbRs.getString(i));
							cell.setDisplayValue(cell.getStringValue());
							if (dbRs.wasNull())
								cell.setNull(true);
							break;

						// For date types, null is decided from the stored value rather than from
						// wasNull.
						case DATE:
							cell.setDateValue(ValueType.DATE, dbRs.getDate(i));
							cell.setDisplayValue(format.formatTime(cell
									.getDateValue(), formats[i - 1]));
							if (cell.getDateValue() == null)
								cell.setNull(true);
							break;
						case TIME:
							cell.setDateValue(ValueType.TIME, dbRs.getTime(i));
							cell.setDisplayValue(format.formatDate(cell
									.getDateValue(), formats[i - 1]));
							if (cell.getDateValue() == null)
								cell.setNull(true);
							break;
						case DATETIME:
							cell.setDateValue(ValueType.DATETIME, dbRs.getTimestamp(i));
							cell.setDisplayValue(format.formatTimestamp(cell
									.getDateValue(), formats[i - 1]));
							if (cell.getDateValue() == null)
								cell.setNull(true);
							break;
						default:
							cell.setStringValue("");
							cell.setDisplayValue("<"
									+ viewState.getOutputFields().get(i - 1)
											.getDataType().name() + ">");
						}

						result.add(cell);
					} else {// 若是常量列，使用"空值"，以使数据预览不显示"<BIGINT>"类似内容
						// A constant column whose field is on the X axis shows the subtotal's
						// total description.
						cell.setNull(true);
						//分析结果，显示汇总内容
						if(fields.get(i - 1) != null 
								&& columnIDs.contains(fields.get(i - 1).getId())){
							cell.setStringValue(viewState.getSubtotal().getTotalDesc());
							cell.setDisplayValue(viewState.getSubtotal().getTotalDesc());
						}
						result.add(cell);
					}
				}
			}
		} catch (BOFException ex) {
			throw ex;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e)
					.setDetail(sql + ";" + e.getMessage());
		} finally {
			// The nested finally closes the connection even if the cleanup SQL or cleanup()
			// throws. Cleanup SQL runs on both success and failure, and its errors are only
			// logged.
			try{
				// 关闭
				closeDBObject(dbRs, dbStat, null);
				// 清除预处理的二维表
				// 无论if条件如何，清除二维表
				if (expr != null && dbConn != null) {
					try {
						String cleanupSQL = expr.getSQLPart().getCleanupSqlStr();
						this.runPrepareSQL(dbConn, cleanupSQL.split(";(( )*(\\n|\\r)+)?"));
					} catch (SQLException e) {
						// 忽略清理异常，在后台写警告日志
						log.warn("Run Clean Up fail.", e);
					}
				}
				// 清理与此过程相关临时资源
				cleanup(dbConn);
				
			}finally{
				// 关闭连接
				closeDBObject(null, null, dbConn);
				isWriteSQLExecuteLog = false;
			}
		}

		return result;
	}

	/**
	 * 得到结果行总数
	 * @return 结果行总数，无法取得时返回Integer.MAX_VALUE
	 */
	private int getResultSetCount() {
		String sql = null;
		boolean isProcedureView = this.getView().isProcedureView();
		boolean isRawSqlView = this.getView().isRawSqlView();

		Expression expr = this.getView().getTableExpression();
		// 设置表达式的参数值
		SQLBuilder.setParametersValue(expr, viewState);

		// 执行SQL返回该对象
		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		try {
			if(!"DS.SYSTEM知识库".equals(this.getView().getDataSourceID())){
				isWriteSQLExecuteLog = true;
			}
			// 建联接
			if (this.getView().getDataSource() != null) {
				dbConn = ConnectionPool.getInstance().getConnection(
						this.getView().getDataSourceID());
			} else
				return Integer.MAX_VALUE;

			// 如系数据库支持事务,并指定了非NONE的事务类型
			if (dbConn.getMetaData().supportsTransactions()
					&& this.getView().getDataSource().getTransactionIsolation() != 0) {
				// 改上述连接为非自动提交
				dbConn.setAutoCommit(false);
			}

			if (isProcedureView) {
				ISystemConfigService configSerivce = GaltaNorModule.getInstance().getSystemConfigService();
				ISystemConfig config = configSerivce.getSystemConfig(SysParams.MEMDB_MAXROW.name());
		    	
		    	// MEMDB_MAXROW defaults to 1000 when it is not configured. A non-numeric value
		    	// throws, and the error is reported as SQL_ERROR_FOR_GET_TOTAL_ROW.
		    	int maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
				dbRs = runProcedure(dbConn, viewState.getDbType(),0, maxRows);
				int count = 0;
				tooMuchRows = false;
				// Procedure rows can only be counted by iterating. Iteration stops at row maxRows
				// + 1, so at most that many rows are read.
				while (dbRs.next()) {
					count++;
					if (count > maxRows) {
						tooMuchRows = true;
						break;
					}
				}
				if (tooMuchRows) {
					return Integer.MAX_VALUE;
				}
				this.rowsCount = count;
				return this.rowsCount;
			}

			// In a multi-SQL expression, the item at getOutputSql() is the counted query. Item 0
			// runs first only when the output index is above 0. The item right after the output
			// index runs in finally as cleanup. With three items and output index 1: item 0
			// prepares, item 1 is counted, item 2 cleans up.
			if (expr.isMutilSql() && expr.getOutputSql() > 0) {
				String firstPrepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
				this.runPrepareSQL(dbConn, firstPrepareSQL.split(";(( )*(\\n|\\r)+)?"));
			}

			Expression tmpExpr = null;
			if (expr.isMutilSql()) {
				tmpExpr = (Expression)expr.getExpressionItems().get(expr.getOutputSql());
			} else {
				tmpExpr = expr;
			}

			// 取得数据查看SQL语句
			if(isRawSqlView){
				sql = SQLBuilder.getRawSQL(tmpExpr, viewState);
			}else{
				sql = SQLBuilder.getSQL(tmpExpr, viewState);
			}

			//Informix查询语句处理
			if(viewState.getDbType()==DBType.INFORMIX){
				// Informix counts the rows of FQIfxTemp instead of wrapping the built SQL.
				sql = "select count(*) from FQIfxTemp";
				dbStat = dbConn.createStatement();
				log.debug("Get row count:" + sql);
				long startTime = System.currentTimeMillis();
				dbRs = dbStat.executeQuery(sql);
				long runningTime = System.currentTimeMillis() - startTime;
				if(isWriteSQLExecuteLog){
					writeSQLExecuteLog(runningTime, sql);
				}
				if (dbRs.next()) {
					this.rowsCount = dbRs.getInt(1);
					return this.rowsCount;
				} else
					return Integer.MAX_VALUE;
			}

			dbStat = dbConn.createStatement();
			this.runningStat = dbStat;

			// ORDER BY does not change the count, and some databases reject it inside a derived
			// table.
			sql = removeOrderByClause(sql);
			// 包装成count查询取总行数
			String countSQL = "select count(*) from (" + sql + ") " + this.dataTableId;

			log.debug("Get row count:" + countSQL);
			long startTime = System.currentTimeMillis();
			dbRs = dbStat.executeQuery(countSQL);
			long runningTime = System.currentTimeMillis() - startTime;
			if(isWriteSQLExecuteLog){
				writeSQLExecuteLog(runningTime, countSQL);
			}

			if (dbRs.next()) {
				this.rowsCount = dbRs.getInt(1);
				return this.rowsCount;
			} else
				return Integer.MAX_VALUE;
		} catch (BOFException ex) {
			throw ex;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR_FOR_GET_TOTAL_ROW,
					e).setDetail(sql);
		} finally {
			try{
			// 关闭结果集和语句
				closeDBObject(dbRs, dbStat, null);
				
				// 运行多SQL表达式中输出语句之后的清理语句
				if (expr != null && expr.isMutilSql()
						&& expr.getOutputSql() < expr.getExpressionItems().size() - 1) {
					String prepareSQL = (expr.getExpressionItems().get(expr.getOutputSql() + 1)).getSQLPart().getSqlStr();
					try {
						this.runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));
					} catch (SQLException e) {
						// 忽略清理异常，在后台写警告日志
						log.warn("Run Clean Up fail.", e);
					}
				}
				// 清理与此过程相关临时资源
				cleanup(dbConn);
			}finally{
			// 关闭连接
				closeDBObject(null, null, dbConn);
				isWriteSQLExecuteLog = true;
			}
		}

	}

}
