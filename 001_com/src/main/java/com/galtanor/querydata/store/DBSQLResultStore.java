package com.galtanor.querydata.store;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.pool.DBSQLResultStoreKey;
import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.metadata.TransformRuleBO;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SubtotalCalculator;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.ReportField;
import com.galtanor.util.SessionUUIDGenerator;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DBSQLResultStore extends SQLResultStore {
	private class GridDataList extends ArrayList<List<CellData>> {
		
		/**
		 * Streams rows straight from the open ResultSet. Each row is converted to CellData
		 * following outputFields order.
		 */
		public class GridDataIterator implements Iterator<List<CellData>> {
			public boolean allRowFinished = false;

			public boolean hasNext() {
				try {
					// Rows held in the subtotal pipe are handed out before the result set is read
					// again.
					if (subtotalPipe != null && !subtotalPipe.isEmpty())
						return true;

					// This is reached only after rs is exhausted and the pipe is empty. close()
					// then releases the result set, statement and connection.
					if (allRowFinished) {
						close();
						return false;
					}
					
					// A true result from rs.next() has already moved the cursor, so each true from
					// hasNext() must be followed by exactly one next(). Calling hasNext() twice in
					// a row skips a row.
					if (rs.next())
						return true;
					
					// Writing null tells the pipe the data has ended, so it can release the
					// trailing subtotal rows. allRowFinished makes the call after the pipe drains
					// close the cursor.
					if (subtotalPipe != null) {
						subtotalPipe.write(null);
						allRowFinished = true;
						return !subtotalPipe.isEmpty();
					} else {
						allRowFinished = true;
						close();
						return false;
					}
				} catch (SQLException e) {
					// Resources are closed before rethrowing, so a failed fetch does not hold the
					// connection.
					close();
					throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
				}
			}

			public List<CellData> next() {
				try {
					if (subtotalPipe != null && !subtotalPipe.isEmpty()) {
						List<CellData> rowCellData = subtotalPipe.read();
						if (rowCellData == null)
							return null;
						return rowCellData;
					}

					String ruleId = null;
					List<CellData> row = new ArrayList<CellData>();
					for (int i = 0; i < outputFields.size(); i++) {
						CellData cell = new CellData();
						ReportField reportField = outputFields.get(i);
						ValueType dataType = reportField.getDataType();
						String formatName = reportField.getDataFormat();

						// 一个报表字段的字段名，必定在SQL的返回结果集中存在，要么是function名，要么是字段名（包括原生SQL）
						String fieldName = reportField.getName();
						// Every output field name must have a result set column. Otherwise the row
						// fails with UNKOWN_ERROR.
						if (!nameToMetaColIndexMap.containsKey(fieldName))
							throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR);
						int colIndex = nameToMetaColIndexMap.get(fieldName);

						int columnType = meta.getColumnType(colIndex);

						cell.setType(dataType);
						switch (dataType) {
						case INTEGER:
							switch (columnType) {
							case java.sql.Types.VARCHAR:
							case java.sql.Types.CHAR:
							case java.sql.Types.LONGVARCHAR:
								String str = null;
								try {
									str = rs.getString(colIndex);
									if (str != null)
										cell.setIntValue(Integer.parseInt(str));
								} catch (NumberFormatException ex) {
									throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + reportField.getAlias() + "' 从字符串型 '" + str + "' 转换成整型");
								}
								break;
							default:
								cell.setIntValue(rs.getInt(colIndex));
								break;
							}
							// wasNull() reports on the last getter in either branch. A null string
							// column or SQL NULL marks the cell null, and no display value is
							// formatted for it.
							if (!rs.wasNull()) {
								ruleId = reportField.getTransformRule();
								if (ruleBO.hasTransformRule(ruleId))
									cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId));
								else
									cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formatName));
							} else
								cell.setNull(true);
							break;
						case DOUBLE:
							switch (columnType) {
							case java.sql.Types.VARCHAR:
							case java.sql.Types.CHAR:
							case java.sql.Types.LONGVARCHAR:
								String str = null;
								try {
									str = rs.getString(colIndex);
									if (str != null)
										cell.setDoubleValue(Double.parseDouble(str));
								} catch (NumberFormatException ex) {
									throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + reportField.getAlias() + "' 从字符串型 '" + str + "' 转换成整型");
								}
								break;
							default:
								cell.setDoubleValue(rs.getDouble(colIndex));
								break;
							}
							if (!rs.wasNull()) {
								ruleId = reportField.getTransformRule();
								if (ruleBO.hasTransformRule(ruleId))
									cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId));
								else
									cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), formatName));
							} else
								cell.setNull(true);
							break;
						case STRING:
							String oldStr = rs.getString(colIndex);
							String newStr = oldStr;
							
							// The configured database charset is applied to every string. charset
							// is null when the view has no data source.
							newStr = StringUtil.changeCharsetFrom(oldStr, charset);
							
							cell.setStringValue(newStr);
							if (rs.wasNull())
								cell.setNull(true);
							
							// String cells get a display value even when they are null.
							ruleId = reportField.getTransformRule();
							if (ruleBO.hasTransformRule(ruleId))
								cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId));
							else
								cell.setDisplayValue(format.formatString(cell.getStringValue(), formatName));
							break;
						case DATE:
							// On Oracle, DATE columns are read as timestamps, so the time part is
							// kept and the cell is typed DATETIME.
							if (viewState.getDbType() == DBType.ORACLE) {
								cell.setDateValue(ValueType.DATETIME, rs.getTimestamp(colIndex));
								if (cell.getDateValue() != null) {
									ruleId = reportField.getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId));
									else
										cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formatName));
								} else
									cell.setNull(true);
							} else {
								cell.setDateValue(ValueType.DATE, rs.getDate(colIndex));
								if (cell.getDateValue() != null) {
									ruleId = reportField.getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), ruleId));
									else
										cell.setDisplayValue(format.formatDate(cell.getDateValue(), formatName));
								} else
									cell.setNull(true);
							}
							break;
						case TIME:
							cell.setDateValue(ValueType.TIME, rs.getTime(colIndex));
							if (cell.getDateValue() != null) {
								ruleId = reportField.getTransformRule();
								if (ruleBO.hasTransformRule(ruleId))
									cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), ruleId));
								else
									cell.setDisplayValue(format.formatTime(cell.getDateValue(), formatName));
							} else
								cell.setNull(true);
							break;
						case DATETIME:
							cell.setDateValue(ValueType.DATETIME, rs.getTimestamp(colIndex));
							if (cell.getDateValue() != null) {
								ruleId = reportField.getTransformRule();
								if (ruleBO.hasTransformRule(ruleId))
									cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId));
								else
									cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formatName));
							} else
								cell.setNull(true);
							break;
						default:
							// BIT, 未知类型：NULL的情况为字符串型（空串）
							cell.setStringValue("");
							cell.setDisplayValue("<" + reportField.getDataType().name() + ">");
							break;
						}

						row.add(cell);
					}
					
					if (subtotalPipe == null) {
						return row;
					} else {
						// 管道不为空时，即使当前行重复了也写入管道，以保证小计行位置准确
						subtotalPipe.write(row);
						
						List<CellData> rowCellData = null;
						rowCellData = subtotalPipe.read();
						return rowCellData;
					}
				} catch (SQLException e) {
					throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		}
		
		private Map<String, Integer> nameToMetaColIndexMap;
		private SubtotalCalculator.IPipe subtotalPipe;
		private String charset;
		private ResultSet rs;
		private List<ReportField> outputFields;
		private ResultSetMetaData meta;
		private DataFormatBO format;
		private TransformRuleBO ruleBO;
		
		/**
		 * Columns are resolved once here, not per row.
		 */
		private GridDataList(GridData result, ResultSet dbRs) throws SQLException {
			this.rs = dbRs;
			this.meta = dbRs.getMetaData();
			
			BusinessViewBO bizView = getView();
			this.charset = bizView.getDataSource() == null ? null : bizView.getDataSource().getDbCharset();
			this.outputFields = viewState.getOutputFields();
			
			// 初始化列名到 ResultSet 列偏移数组
			nameToMetaColIndexMap = new HashMap<String, Integer>();
			
			// For non-procedure views, output field i maps to column i+1. For example, the third
			// field reads column 3, so the SELECT column order must match outputFields.
			if (bizView.isRawSqlView()) {
				int len = outputFields.size();
				for (int i = 0; i < len; i++)
					nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
			}
			
			// Procedure views map by the column names the driver reports, so field names must
			// match those names exactly.
			if (bizView.isProcedureView()) {
				int len = meta.getColumnCount();
				for (int i = 1; i <= len; i++) {
					String colName = meta.getColumnName(i);
					nameToMetaColIndexMap.put(colName, i);
				}
			} else {
				int len = outputFields.size();
				for (int i = 0; i < len; i++) {
					String fieldName = outputFields.get(i).getName();
					nameToMetaColIndexMap.put(fieldName, i + 1);
				}
			}
			
			format = new DataFormatBO();
			ruleBO = new TransformRuleBO();
			
			// Warning row numbers are passed to the pipe in ascending order.
			if (viewState.getSubtotal() != null) {
				List<Integer> keys = new ArrayList<Integer>(result.getWarnings().keySet());
				int warningRowCount = keys.size();
				Collections.sort(keys, new Comparator<Integer>() {
					public int compare(Integer o1, Integer o2) {
						return o1 - o2;
					}
				});
				
				int[] warningRowNumbers = new int[warningRowCount];
				
				for (int i = 0; i < warningRowCount; i++) {
					warningRowNumbers[i] = keys.get(i);
				}
				
				subtotalPipe = new SubtotalCalculator(format, ruleBO, viewState.getSubtotal(), result).createPipe(warningRowNumbers);
			}
		}

		@Override 
		public Iterator<List<CellData>> iterator() {
			return new GridDataIterator();
		}

		/**
		 * Rows exist only while iterating the open cursor, so random access is refused.
		 */
		@Override 
		public List<CellData> get(int index) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * If the connection lookup fails, the result set and statement are still closed.
		 */
		public void close() {
			Connection conn = null;
			try {
				conn = runningStat.getConnection();
			} catch (SQLException e) { }
			closeDBObject(rs, runningStat, conn);
		}
		
	}

	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	private static final Logger traceLog = Logger.getLogger("bof.trace");
	protected String dataTableId = "T" + SessionUUIDGenerator.generateShortId();
	protected boolean tooMuchRows;
	protected boolean hasFilterWhenExeInDB;
	private int startPage = -1;
	private int endPage = -1;
	private List<CellData> totalCell = new ArrayList<CellData>();
	private int currentTotalRowsCount;
	private GridData javaQuerySimpleGridData;
	/**
	 * Weak references let stores be collected even though the debug map still lists them.
	 */
	private static Hashtable<String, WeakReference> storeMap = new Hashtable<String, WeakReference>();
	private GridDataList gridDataList;
	private boolean isWriteSQLExecuteLog = false;

	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("{TABLE:").append(dataTableId).append(",");
		ret.append("BizViewId:").append(bizViewId).append(",");
		ret.append("ParamValues:").append(viewState.getParamValues()).append(",");
		ret.append("ADDR:").append(Integer.toHexString(hashCode())).append(",");
		ret.append("}");
		return ret.toString();
	}

	/**
	 * tooMuchRows starts true. The store registers itself under its hex hash code for
	 * getDebugInfo().
	 */
	public DBSQLResultStore(String bizViewId, BusinessViewState state) {
		super(bizViewId, state);
		tooMuchRows = true;
		new DBSQLResultStoreKey(bizViewId, state);
		storeMap.put(Integer.toHexString(hashCode()), new WeakReference<DBSQLResultStore>(this));
	}

	public static synchronized String getDebugInfo() {
		return StringUtil.getDebugMapInfo(storeMap);
	}

	/**
	 * Grand totals are fetched only when the subtotal asks for an overall total. If that query
	 * fails, totalCell is left empty after the clear above.
	 */
	public int execute() {
		dataRows = executeInDatabase(0);
		if (totalCell != null && totalCell.size() > 0)
			totalCell.clear();
		try {
			if (viewState.getSubtotal() != null && viewState.getSubtotal().isAllTotal())
				totalCell = getAggregateData();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dataRows;
	}

	/**
	 * A count-only request reuses a known dataRows and queries the count only while it is -1. Java
	 * query views always execute.
	 */
	public int getDataRows(boolean getCountOnly) {
		if (getCountOnly && !getView().isJavaQuery()) {
			if (dataRows == -1)
				dataRows = getResultSetCount();
		} else {
			dataRows = executeInDatabase(0);
		}
		// Integer.MAX_VALUE means the row count is unknown. It is replaced by the counted rows,
		// except for procedure views.
		if (dataRows == Integer.MAX_VALUE && !getView().isProcedureView())
			dataRows = currentTotalRowsCount;
		return dataRows;
	}

	@Override
	public GridData explain() {
		String charset = getView().getDataSource().getDbCharset();
		// Informix is rejected before any connection is taken.
		if (viewState.getDbType() == DBType.INFORMIX)
			throw new BOFException(GaltaNorErrorCode.SQL_UNSUPPORTED_TYPE_EXPLAIN).setDetail(viewState.getDbType().name());
		Expression expr = getView().getTableExpression();
		SQLBuilder.setParametersValue(expr, viewState);
		String sql = null;
		Connection dbConn = null;
		Statement dbStat = null;
		GridData data;
		try {
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			// Auto-commit is turned off only when the database supports transactions and an
			// isolation level is set. cleanup() below handles the connection afterwards.
			if (dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != 0)
				dbConn.setAutoCommit(false);
			// 多条SQL时，先执行输出SQL之前的准备语句
			if (expr.isMutilSql() && expr.getOutputSql() > 0) {
				String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
				// The split is at each ';' and also swallows any following spaces and line breaks.
				// For example, "a;\n b" gives ["a", " b"].
				runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));
			}
			Expression tmpExpr = null;
			if (expr.isMutilSql())
				tmpExpr = (Expression) expr.getExpressionItems().get(expr.getOutputSql());
			else
				tmpExpr = expr;
			if (getView().isRawSqlView())
				sql = SQLBuilder.getRawSQL(tmpExpr, viewState);
			else
				sql = SQLBuilder.getSQL(tmpExpr, viewState);
			dbStat = dbConn.createStatement();
			GridData data1 = null;
			switch (viewState.getDbType()) {
			case MSSQL: {
				// While showplan_all is on, the query returns its plan instead of rows. It is
				// switched off in finally before the connection goes back to the pool.
				dbStat.executeUpdate("set showplan_all on");
				try {
					data1 = resultSetToGridData(dbStat.executeQuery(sql), charset);
				} finally {
					dbStat.executeUpdate("set showplan_all off");
				}
				return data1;
			}
			case ORACLE: {
				// The plan goes into plan_table, is read, and is then deleted so the next explain
				// on that table starts empty.
				boolean hasRs = dbStat.execute("explain plan for " + sql);
				if (hasRs)
					dbStat.getResultSet().close();
				data1 = resultSetToGridData(dbStat.executeQuery("select * from plan_table"), charset);
				dbStat.executeUpdate("delete from plan_table");
				return data1;
			}
			case DB2:
			case DB2_400:
			case DB2_V9: {
				// In explain mode the statement is compiled and recorded without running. A
				// BugCheckException, matched by simple class name, does not abort the explain.
				dbStat.executeUpdate("set current explain mode explain");
				try {
					dbStat.execute(sql);
				} catch (SQLException ex) {
					if (!ex.getClass().getSimpleName().equals("BugCheckException"))
						throw ex;
				} finally {
					dbStat.executeUpdate("set current explain mode no");
				}
				try {
					data1 = resultSetToGridData(dbStat.executeQuery("SELECT OPERATOR_ID, OPERATOR_TYPE, TOTAL_COST, IO_COST, CPU_COST, RE_TOTAL_COST, RE_IO_COST, RE_CPU_COST, COMM_COST, FIRST_COMM_COST, FIRST_ROW_COST, BUFFERS, REMOTE_TOTAL_COST, REMOTE_COMM_COST FROM EXPLAIN_OPERATOR WHERE EXPLAIN_LEVEL = 'P' ORDER BY OPERATOR_ID FOR READ ONLY"), charset);
					GridData newSQLData = resultSetToGridData(dbStat.executeQuery("SELECT STATEMENT_TEXT FROM EXPLAIN_STATEMENT WHERE EXPLAIN_LEVEL = 'P' FOR READ ONLY"), charset);
					// The single statement text row is padded with empty cells to the operator
					// column count, then put first. With 14 columns that gives 1 text cell and 13
					// empty ones.
					if (newSQLData.getRowsCount() == 1) {
						List<CellData> newSQL = (List<CellData>) newSQLData.getData().get(0);
						for (int i = 1; i < data1.getColumnsCount(); i++) {
							CellData empty = new CellData();
							empty.setStringValue("");
							newSQL.add(empty);
						}
						data1.getData().add(0, newSQL);
					}
					return data1;
				} finally {
					// All explain tables are emptied even if reading the plan fails.
					dbStat.executeUpdate("delete from EXPLAIN_ARGUMENT");
					dbStat.executeUpdate("delete from EXPLAIN_DIAGNOSTIC");
					dbStat.executeUpdate("delete from EXPLAIN_DIAGNOSTIC_DATA");
					dbStat.executeUpdate("delete from EXPLAIN_INSTANCE");
					dbStat.executeUpdate("delete from EXPLAIN_OBJECT");
					dbStat.executeUpdate("delete from EXPLAIN_OPERATOR");
					dbStat.executeUpdate("delete from EXPLAIN_STATEMENT");
					dbStat.executeUpdate("delete from EXPLAIN_STREAM");
				}
			}
			case SYBASE:
				// Sybase returns the plan as warnings, so each warning becomes one row of a
				// single-column grid.
				runPrepareSQL(dbConn, new String[] { "dbcc traceon(3604, 302, 310)", "set showplan on" });
				try {
					dbStat.execute(sql);
					// 执行计划以警告信息的形式返回
					SQLWarning warning = dbStat.getWarnings();
					data1 = new GridData();
					data1.setStringHeaders(Arrays.asList(new String[] { "Result:" }));
					List<List<CellData>> cellData = new ArrayList<List<CellData>>();
					int c = 0;
					for (; warning != null; warning = warning.getNextWarning()) {
						String info = warning.getMessage();
						List<CellData> cells = new ArrayList<CellData>();
						CellData cell = new CellData();
						cell.setType(ValueType.STRING);
						cell.setStringValue(info);
						cell.setDisplayValue(info);
						cells.add(cell);
						cellData.add(cells);
						c++;
					}
					data1.setTotalRowsCount(c);
					data1.setData(cellData);
				} finally {
					runPrepareSQL(dbConn, new String[] { "set showplan off", "dbcc traceoff(3604, 302, 310)" });
				}
				return data1;
			case HSQL:
				return resultSetToGridData(dbStat.executeQuery("explain plan for " + sql), charset);
			default:
				// Only this path leaves the switch. Its result is returned after the finally block
				// runs.
				data = resultSetToGridData(dbStat.executeQuery("explain " + sql), charset);
				break;
			}
		} catch (SQLException ex) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, ex).setDetail(sql);
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
		} finally {
			// The statement is closed before the post-output cleanup SQL runs. Cleanup failures
			// are only logged, so the connection is still released.
			closeDBObject(null, dbStat, null);
			// 多条SQL时，执行输出SQL之后的清理语句
			if (expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1) {
				String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(expr.getOutputSql() + 1)).getSQLPart().getSqlStr();
				try {
					runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));
				} catch (SQLException e) {
					log.warn("Run Clean Up fail.", e);
				}
			}
			cleanup(dbConn);
			closeDBObject(null, null, dbConn);
		}
		return data;
	}

	@Override
	public Set<String> getFieldNamesBySql() {
		// Selector 0 gives the field name set, 1 the type list, and 2 the name-to-type map.
		Set<String> lst = (Set<String>) getFieldsInfoBySql(0);
		return lst;
	}

	@Override
	public List<ValueType> getFieldTypesBySql() {
		List<ValueType> lst = (List<ValueType>) getFieldsInfoBySql(1);
		return lst;
	}

	@Override
	public Map<String, ValueType> getFieldsBySql() {
		Map<String, ValueType> result = (Map<String, ValueType>) getFieldsInfoBySql(2);
		return result;
	}

}
