/*
 * Runs a business view's query against its pooled source database and caches a window of result
 * pages in a private in-memory HSQLDB table named by dataTableId, from which pages are read,
 * formatted and marked with warnings and subtotals. executeInDatabase, or executeInJavaQuery for
 * Java views, fills that table and sets the page window startPage..endPage; getGridDataInternal
 * reloads through ensureGridDataInMemDB only when a page falls outside it. getGridDataFromDatabase
 * instead streams rows through GridDataList, which keeps its connection until exhausted or closed.
 * Counting, totals, distinct values, explain and procedure calls each use their own pooled
 * connection; close drops the table.
 */
package com.galtanor.querydata.store;

import bof.BOFException;
import bof.config.ISystemConfig;
import bof.config.ISystemConfigService;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.pool.DBSQLResultStoreKey;
import bof.repository.OperationLogDetail;
import bof.repository.OperationLogDetailType;
import bof.repository.UpgradeHelper;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.JDBCTableType;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.InnerParamProxy;
import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamIgnoreAreaItem;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.SQLPartBuilder;
import com.galtanor.expression.StrValue;
import com.galtanor.format.sql.SqlText;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.metadata.JavaQueryFieldBO;
import com.galtanor.metadata.JavaQueryOutputField;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.metadata.SimpleJavaQueryDataCalcFieldEvaluator;
import com.galtanor.metadata.TransformRuleBO;
import com.galtanor.metadata.WarningBO;
import com.galtanor.querydata.Calculator;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.querydata.SubtotalCalculator;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.OrderBy;
import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;
import com.galtanor.report.SubtotalFieldDefine;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.FieldType;
import com.galtanor.util.GridDataUtil;
import com.galtanor.util.OperationType;
import com.galtanor.util.QueryType;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.SysParams;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import org.apache.log4j.Logger;
import org.hibernate.dialect.DB2400Dialect;

/**
 * <p>
 * 使用数据库表缓存查询结果数据
 */
public class DBSQLResultStore extends SQLResultStore {
	/**
	 * A read-once list whose rows come straight from an open source ResultSet instead of memory;
	 * only iteration works, since get throws. It holds rs and uses the inherited runningStat, and
	 * close hands both, with the statement's connection, to closeDBObject. getGridDataFromDatabase
	 * leaves that connection open when it hands this list to the GridData, so the list is what
	 * eventually releases it.
	 */
	private class GridDataList extends ArrayList<List<CellData>> {
		
		/**
		 * Interleaves detail rows converted from rs with rows read from subtotalPipe. hasNext
		 * itself advances rs, so every hasNext must be followed by exactly one next; a second
		 * hasNext without a next moves past a source row.
		 */
		public class GridDataIterator implements Iterator<List<CellData>> {
			/**
			 * Becomes true once rs has no more rows; from then on only rows still buffered in the
			 * pipe are returned, and the first hasNext that finds the pipe empty closes the
			 * database objects.
			 */
			public boolean allRowFinished = false;

			public boolean hasNext() {
				try {
					// Buffered pipe rows are drained first, so rows the pipe held back come out
					// before the cursor moves again.
					if (subtotalPipe != null && !subtotalPipe.isEmpty())
						return true;

					if (allRowFinished) {
						close();
						return false;
					}
					
					// Moves the cursor onto the row that next will convert.
					if (rs.next())
						return true;
					
					// Writing null tells the pipe the detail rows have ended; iteration goes on
					// only if the pipe then holds rows, and the database objects are closed at
					// once when it holds none.
					if (subtotalPipe != null) {
						subtotalPipe.write(null);
						allRowFinished = true;
						if (subtotalPipe.isEmpty())
							close();
						return !subtotalPipe.isEmpty();
					} else {
						allRowFinished = true;
						close();
						return false;
					}
				} catch (SQLException e) {
					// Closing on failure keeps a broken read from holding the pooled connection.
					close();
					throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
				}
			}

			/**
			 * Converts the current rs row into one CellData per output field, in outputFields
			 * order. The column is found by field name, the getter is chosen by the JDBC column
			 * type, the cell type by the report field type, and the display text comes from a
			 * transform rule when one exists, otherwise from the field's format. With a pipe, the
			 * row is written into it and whatever the pipe gives back is returned instead.
			 */
			public List<CellData> next() {
				try {
					if (subtotalPipe != null && !subtotalPipe.isEmpty()) {
						List<CellData> rowCellData = subtotalPipe.read();
						if (rowCellData == null)
							return null;
						return rowCellData;
					}

					// Reassigned for each cell before use, so a rule from one field never leaks
					// into the next.
					String ruleId = null;
					List<CellData> row = new ArrayList<CellData>();
					for (int i = 0; i < outputFields.size(); i++) {
						CellData cell = new CellData();
						ReportField reportField = outputFields.get(i);
						ValueType dataType = reportField.getDataType();
						String formatName = reportField.getDataFormat();

						// 一个报表字段的字段名，必定在SQL的返回结果集中存在，要么是function名，要么是字段名（包括原生SQL）
						String fieldName = reportField.getName();
						// A field whose name has no mapped column fails with UNKOWN_ERROR rather
						// than reading some other column.
						if (!nameToMetaColIndexMap.containsKey(fieldName))
							throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR);
						int colIndex = nameToMetaColIndexMap.get(fieldName);

						int columnType = meta.getColumnType(colIndex);

						cell.setType(dataType);
						switch (dataType) {
						case INTEGER:
							// An integer field backed by a text column is parsed: "42" becomes 42,
							// a null string leaves the cell unset, and "4.2" or "abc" throws
							// SQL_TYPE_ERROR naming the field alias and the raw text.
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
							// wasNull reports on the last getter called, getString for text
							// columns or getInt otherwise, so both paths detect SQL NULL here.
							if (!rs.wasNull()) {
								ruleId = reportField.getTransformRule();
								// A configured transform rule takes precedence over the numeric
								// format.
								if (ruleBO.hasTransformRule(ruleId))
									cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId));
								else
									cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formatName));
							} else
								cell.setNull(true);
							break;
						case DOUBLE:
							// Same text-column parsing as the integer case but with
							// Double.parseDouble, so "3.5" becomes 3.5.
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
							// Text is re-decoded from the data source charset before being stored;
							// a null string is flagged null but still gets a display value through
							// the rule or format.
							String oldStr = rs.getString(colIndex);
							String newStr = oldStr;
							
							newStr = StringUtil.changeCharsetFrom(oldStr, charset);
							
							cell.setStringValue(newStr);
							if (rs.wasNull())
								cell.setNull(true);
							
							ruleId = reportField.getTransformRule();
							if (ruleBO.hasTransformRule(ruleId))
								cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId));
							else
								cell.setDisplayValue(format.formatString(cell.getStringValue(), formatName));
							break;
						case DATE:
							// On ORACLE a DATE column is read as a timestamp and typed DATETIME so
							// the time of day is kept; other databases read a plain DATE.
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
						// BIT and any other type carry an empty string and show the type name in
						// angle brackets, e.g. <BINARY>.
						default:
							// BIT, 未知类型：NULL的情况为字符串型（空串）
							cell.setStringValue("");
							cell.setDisplayValue("<" + reportField.getDataType().name() + ">");
							break;
						}

						row.add(cell);
					}
					
					// Without subtotals the converted row is the result.
					if (subtotalPipe == null) {
						return row;
					} else {
						// 管道不为空时，即使当前行重复了也写入管道，以保证小计行位置准确
						subtotalPipe.write(row);
						
						// The row was written even if it repeats an earlier one; what comes back
						// is whatever the pipe releases next, which may be this row, an earlier
						// one or a row the pipe built itself.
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
		
		/**
		 * Maps a report field name to its 1-based column in rs.
		 */
		private Map<String, Integer> nameToMetaColIndexMap;
		/**
		 * Created only when the view state defines a subtotal; every converted row passes through
		 * it on the way out.
		 */
		private SubtotalCalculator.IPipe subtotalPipe;
		/**
		 * Charset of the data source used to re-decode string columns; null when the view has no
		 * data source.
		 */
		private String charset;
		private ResultSet rs;
		private List<ReportField> outputFields;
		private ResultSetMetaData meta;
		private DataFormatBO format;
		private TransformRuleBO ruleBO;
		
		/**
		 * Builds the name-to-column map and, for subtotals, the pipe. Output fields are read from
		 * viewState here, so any re-detection of raw SQL fields must have happened before
		 * construction.
		 */
		private GridDataList(GridData result, ResultSet dbRs) throws SQLException {
			this.rs = dbRs;
			this.meta = dbRs.getMetaData();
			
			BusinessViewBO bizView = getView();
			this.charset = bizView.getDataSource() == null ? null : bizView.getDataSource().getDbCharset();
			this.outputFields = viewState.getOutputFields();
			
			// 初始化列名到 ResultSet 列偏移数组
			nameToMetaColIndexMap = new HashMap<String, Integer>();
			
			// For non-procedure views output field i is column i+1, so the SELECT must list
			// columns in output field order; raw SQL views meet this because
			// resetDetectOutputFields rebuilt the fields from this same result.
			if (bizView.isRawSqlView()) {
				int len = outputFields.size();
				for (int i = 0; i < len; i++)
					nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
			}
			
			// Procedure results are matched by metadata column name, so report field names must
			// equal the procedure's column names or next throws.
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
			
			// One formatter and one rule object serve every cell and are also handed to the pipe.
			format = new DataFormatBO();
			ruleBO = new TransformRuleBO();
			
			if (viewState.getSubtotal() != null) {
				// Warning row numbers are the keys of the result's warnings map, sorted ascending
				// before being handed to the pipe; e.g. keys {7, 2, 5} become [2, 5, 7].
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

		/**
		 * Every iterator shares the same rs, so the rows can be traversed only once across all
		 * iterators.
		 */
		@Override 
		public Iterator<List<CellData>> iterator() {
			return new GridDataIterator();
		}

		/**
		 * A forward-only cursor has no random access, so callers must iterate.
		 */
		@Override 
		public List<CellData> get(int index) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * The connection is taken from runningStat before anything is closed; if that lookup
		 * fails, only rs and the statement are passed on for closing.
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
	/**
	 * Logger for the CREATE TABLE text built by the initDataTable methods.
	 */
	private static final Logger traceLog = Logger.getLogger("bof.trace");
	// 数据表的id，用来生成SQL语句
	protected String dataTableId = "T" + SessionUUIDGenerator.generateShortId();
	// 数据行数是否超过最大行数
	protected boolean tooMuchRows;
    /** 执行前，对展现的列是否已经作过虚列的数据筛选及过滤 */
	protected boolean hasFilterWhenExeInDB;
	/**
	 * startPage and endPage bound the half-open range of pages held in the memory table; both
	 * start at -1 so the first page request always loads.
	 */
	private int startPage = -1;
	private int endPage = -1;
	/**
	 * Grand-total row from getAggregateData, appended to each page by
	 * SubtotalCalculator.insertTotalAll; stays empty when no all-total subtotal is set.
	 */
	private List<CellData> totalCell = new ArrayList<CellData>();
	/**
	 * Value returned by executeInDatabase at the last reload done through ensureGridDataInMemDB:
	 * an exact count when page 0 held every row, otherwise dataRows or Integer.MAX_VALUE.
	 */
	private int currentTotalRowsCount;
	/**
	 * Holds the page of an ISimpleData Java query; when set, getGridDataInternal returns it
	 * directly instead of reading the memory table.
	 */
	private GridData javaQuerySimpleGridData;
	/**
	 * Static registry of live stores keyed by hex identity hash and held through weak references,
	 * so it does not keep stores reachable; entries are removed in close and finalize and listed
	 * by getDebugInfo.
	 */
	private static Hashtable<String, WeakReference> storeMap = new Hashtable<String, WeakReference>();
	/**
	 * Last streaming list returned by getGridDataFromDatabase; close closes it.
	 */
	private GridDataList gridDataList;
	/**
	 * 是否需要写日志文件
	 */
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
	 * A new store counts as having too many rows until executeInDatabase decides otherwise, so
	 * distinct values and row counts go to the source database before the first load. The store
	 * then registers itself in storeMap under its hex hash.
	 */
	public DBSQLResultStore(String bizViewId, BusinessViewState state) {
		super(bizViewId, state);
		tooMuchRows = true;
		new DBSQLResultStoreKey(bizViewId, state);
		storeMap.put(Integer.toHexString(hashCode()), new WeakReference<DBSQLResultStore>(this));
	}

	/**
	 * Synchronized on the class because storeMap is shared by all stores.
	 */
	public static synchronized String getDebugInfo() {
		return StringUtil.getDebugMapInfo(storeMap);
	}

	/**
	 * Loads page 0 into the memory table and, when the subtotal asks for a grand total, recomputes
	 * totalCell. A SQLException from the total query is only printed, leaving totalCell empty.
	 * Returns the exact row count when page 0 held everything, otherwise dataRows or
	 * Integer.MAX_VALUE.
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
	 * With getCountOnly on a non-Java view, runs the count query only while dataRows is -1 and
	 * then reuses it; otherwise page 0 is reloaded. An unknown count of Integer.MAX_VALUE is
	 * replaced by currentTotalRowsCount except on procedure views.
	 */
	public int getDataRows(boolean getCountOnly) {
		if (getCountOnly && !getView().isJavaQuery()) {
			if (dataRows == -1)
				dataRows = getResultSetCount();
		} else {
			dataRows = executeInDatabase(0);
		}
		if (dataRows == Integer.MAX_VALUE && !getView().isProcedureView())
			dataRows = currentTotalRowsCount;
		return dataRows;
	}

	/**
	 * Runs the view's SQL through the database's own plan facility and returns the plan as a
	 * GridData; INFORMIX is rejected before any connection is opened. Session switches are turned
	 * back and plan tables emptied in finally blocks so the pooled connection is handed back as it
	 * was found.
	 */
	@Override
	public GridData explain() {
		String charset = getView().getDataSource().getDbCharset();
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
			// Auto-commit is turned off only when the driver supports transactions and the data
			// source sets an isolation level other than 0, which is Connection.TRANSACTION_NONE.
			if (dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != 0)
				dbConn.setAutoCommit(false);
			// 多条SQL时，先执行输出SQL之前的准备语句
			if (expr.isMutilSql() && expr.getOutputSql() > 0) {
				// Item 0 of a multi-statement expression holds the statements that must run before
				// the output statement; they are split on SqlText.STATEMENT_END and run first, but
				// only when the output statement is not item 0 itself.
				String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
			}
			Expression tmpExpr = null;
			// Only the output statement, the item at getOutputSql, is explained.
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
				// With showplan_all on, executeQuery returns plan rows instead of data; the
				// finally block switches it off even when the query fails.
				dbStat.executeUpdate("set showplan_all on");
				try {
					data1 = resultSetToGridData(dbStat.executeQuery(sql), charset);
				} finally {
					dbStat.executeUpdate("set showplan_all off");
				}
				return data1;
			}
			case ORACLE: {
				// explain plan only fills plan_table, so the plan is read from there and the table
				// emptied so later explains start clean.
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
				// In explain mode the plan is recorded in the EXPLAIN_* tables; a SQLException
				// whose class simple name is BugCheckException is tolerated here, any other is
				// rethrown.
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
					// Only operator rows at EXPLAIN_LEVEL 'P' are read, ordered by operator id.
					data1 = resultSetToGridData(dbStat.executeQuery("SELECT OPERATOR_ID, OPERATOR_TYPE, TOTAL_COST, IO_COST, CPU_COST, RE_TOTAL_COST, RE_IO_COST, RE_CPU_COST, COMM_COST, FIRST_COMM_COST, FIRST_ROW_COST, BUFFERS, REMOTE_TOTAL_COST, REMOTE_COMM_COST FROM EXPLAIN_OPERATOR WHERE EXPLAIN_LEVEL = 'P' ORDER BY OPERATOR_ID FOR READ ONLY"), charset);
					GridData newSQLData = resultSetToGridData(dbStat.executeQuery("SELECT STATEMENT_TEXT FROM EXPLAIN_STATEMENT WHERE EXPLAIN_LEVEL = 'P' FOR READ ONLY"), charset);
					// When exactly one statement text row exists, it is padded with empty cells to
					// the operator grid's width and placed first; e.g. 14 operator columns means
					// 13 empty cells are added.
					if (newSQLData.getRowsCount() == 1) {
						List<CellData> newSQL = newSQLData.getData().get(0);
						for (int i = 1; i < data1.getColumnsCount(); i++) {
							CellData empty = new CellData();
							empty.setStringValue("");
							newSQL.add(empty);
						}
						data1.getData().add(0, newSQL);
					}
					return data1;
				} finally {
					// All eight explain tables are emptied whether or not reading succeeded.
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
				// These trace flags and showplan make the server report the plan as warnings on
				// the statement rather than as rows.
				runPrepareSQL(dbConn, new String[] { "dbcc traceon(3604, 302, 310)", "set showplan on" });
				try {
					dbStat.execute(sql);
					// 执行计划以警告信息的形式返回
					SQLWarning warning = dbStat.getWarnings();
					data1 = new GridData();
					data1.setStringHeaders(Arrays.asList(new String[] { "Result:" }));
					List<List<CellData>> cellData = new ArrayList<List<CellData>>();
					int c = 0;
					// Each warning becomes one single-column row, and c counts them for the total.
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
					// Trace flags and showplan are switched off again in finally.
					runPrepareSQL(dbConn, new String[] { "set showplan off", "dbcc traceoff(3604, 302, 310)" });
				}
				return data1;
			case HSQL:
				return resultSetToGridData(dbStat.executeQuery("explain plan for " + sql), charset);
			default:
				// Any other database uses a plain EXPLAIN prefix; this case leaves the switch and
				// data is returned after the finally block.
				data = resultSetToGridData(dbStat.executeQuery("explain " + sql), charset);
				break;
			}
		} catch (SQLException ex) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, ex).setDetail(sql);
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
		} finally {
			// The statement closes first; then the statements after the output statement run as
			// cleanup, then cleanup drops session temp tables, and only after that is the
			// connection closed, since both steps need it open. A failing cleanup is logged, not
			// thrown.
			closeDBObject(null, dbStat, null);
			// 多条SQL时，执行输出SQL之后的清理语句
			if (expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1) {
				String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1).getSQLPart().getSqlStr();
				try {
					runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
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
		// getFieldsInfoBySql fills a LinkedHashSet for infoType 0, so names keep column order.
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
	
	/**
	 * 获取视图的结果字段的名称、类型<br>
	 * @param infoType 0:只获取名称, 1:只获取类型, 2:同时获取名称和类型
	 * @return 根据 infoType 的值，返回名称集合、类型列表或者名称-类型的Map
	 */
	private Object getFieldsInfoBySql(int infoType)
	{
		// Only 0, 1 and 2 are accepted; anything else throws PARAM_VALUE_ERROR before a connection
		// is opened.
		if (infoType < 0 || infoType > 2)
			throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR).setDetail(infoType+"");
		
		Expression expr = getView().getTableExpression();
		SQLBuilder.setParametersValue(expr,viewState);
		String sql = null;
		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		ResultSetMetaData rsmd = null;
		Set<String> names = new LinkedHashSet<String>();
		List<ValueType> types = new ArrayList<ValueType>();
		Map<String, ValueType> typesByName = new LinkedHashMap<String, ValueType>();
		String prepareSQL = null;
		try
		{
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			if(dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE){
				dbConn.setAutoCommit(false);
			}
			//mutilSQL设置前置条件
			if(expr.isMutilSql()&&expr.getOutputSql()>0){
				prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
				runPrepareSQL(dbConn,prepareSQL.split(SqlText.STATEMENT_END));
			}
			//mutilSQL执行主SQL
			if(expr.isMutilSql()){
				// getSQLFromAllFields with true is used, so the metadata covers every field the
				// view defines rather than only the displayed ones.
				sql = SQLBuilder.getSQLFromAllFields((Expression)expr.getExpressionItems().get(expr.getOutputSql()), viewState, true);
			}
			else{
				sql = SQLBuilder.getSQLFromAllFields(expr, viewState, true);
			}
			// Whitespace including line breaks is collapsed first, because '.' in this pattern
			// does not match a line break.
			Pattern pattern = Pattern.compile("^[^(]*(\\(.+\\))[^)]+$");//匹配通过XXX()嵌套的语句
			//sql中换行符、tab符全部替换为空格
			sql = sql.replaceAll("\\s+", " ");
			Matcher matcher = pattern.matcher(sql);
			// When the SQL is a parenthesised query with no '(' before it and no ')' after it,
			// only the inner query is kept: "select * from (select a from t) x" becomes "select a
			// from t".
			if(matcher.find()){
				sql = matcher.group(1);
				sql = sql.substring(1, sql.length()-1).trim();
			}
			//teradata加sample 0
			if(viewState.getDbType()==DBType.TERADATA ||viewState.getDbType()==DBType.TERADATA_V12){
				// On Teradata " sample 0" is appended so the query returns metadata but no rows.
				// It is skipped when the SQL already ends in a word followed by a number, starts
				// with sel or select top N, or contains union; e.g. "select a from t" becomes
				// "select a from t sample 0".
				String regex = "\\s+\\w+\\s+[-]?[0-9]+\\s*$";//"with apha as 1"之类的语句
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				matcher = pattern.matcher(sql);
				if(!matcher.find()){
					regex = "^\\s*sel(ect)?\\s+top\\s+[0-9]+\\s+";//top
					pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
					matcher = pattern.matcher(sql);
					if(!matcher.find() && !sql.toLowerCase().contains("union")){
						sql += " sample 0";
					}
				}
			}
			dbStat = dbConn.createStatement();
			dbRs = dbStat.executeQuery(sql);
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for (int i = 1; i <= cLen; i ++)
			{
				// The column label is preferred; the raw column name is the fallback when the
				// label is null or empty.
				String cName = rsmd.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(cName))
					cName = rsmd.getColumnName(i);
				
				// A repeated name gets the first free numeric suffix: with A and A1 already
				// present, a third A becomes A2.
				if (names.contains(cName))
				{
					int suffix = 0;
					while(names.contains(cName+ ++suffix)){}
					cName += suffix;
				}
				names.add(cName);
				if (infoType > 0)
				{
					ValueType cType = ValueType.UNKNOWN;
					switch (rsmd.getColumnType(i))
					{
					// e.g. NUMERIC(9,0) maps to INTEGER since every 9-digit value fits an int,
					// while NUMERIC(10,0) or NUMERIC(9,2) maps to DOUBLE.
					case Types.NUMERIC:
					case Types.DECIMAL:
						// 小数位为0且精度小于10时按整数处理，否则按浮点数处理
						if (rsmd.getScale(i) == 0 && rsmd.getPrecision(i) < 10)
							cType = ValueType.INTEGER;
						else
							cType = ValueType.DOUBLE;
						break;
					case Types.INTEGER:
					case Types.SMALLINT:
						cType = ValueType.INTEGER;
						break;
					case Types.TIMESTAMP:
						cType = ValueType.DATETIME;
						break;
					// BIGINT is widened to DOUBLE because its range exceeds an int.
					case Types.BIGINT:
					case Types.REAL:
					case Types.FLOAT:
					case Types.DOUBLE:
						cType = ValueType.DOUBLE;
						break;
					case Types.DATE:
						cType = ValueType.DATE;
						break;
					case Types.TIME:
						cType = ValueType.TIME;
						break;
					case Types.BINARY:
					case Types.BLOB:
					case Types.LONGVARBINARY:
						cType = ValueType.BINARY;
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
						cType = ValueType.STRING;
						break;
					// CLOB maps to ASCII rather than STRING.
					case Types.CLOB:
						cType = ValueType.ASCII;
						break;
					default:
						cType = ValueType.UNKNOWN;
					}
					
					// Only the collection matching infoType is filled; the other two stay empty.
					if (infoType == 1)
						types.add(cType);
					else
						typesByName.put(cName, cType);
				}
			}

		}
		catch (SQLException ex){
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,ex).setDetail(sql);
		}
		catch (Exception e){
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e);
		}finally{
			// Same order as explain: close result set and statement, run the post-output
			// statements on the still-open connection, drop temp tables, then close the
			// connection.
			closeDBObject(dbRs,dbStat,null);
			if(expr!=null){
				if(expr.isMutilSql()&&expr.getOutputSql()<expr.getExpressionItems().size()-1){
					prepareSQL = expr.getExpressionItems().get(expr.getOutputSql()+1).getSQLPart().getSqlStr();
					try {
						runPrepareSQL(dbConn,prepareSQL.split(SqlText.STATEMENT_END));
					} catch (SQLException e) {
						log.warn("Run Clean Up fail.",e);
					}
				}
			}
			cleanup(dbConn);
			closeDBObject(null, null, dbConn);
		}
		
		return infoType == 0 ? names : infoType == 1 ? types : typesByName;
	}
	
	/**
	 * Converts a result set without report fields: headers come from labels or names, values
	 * follow the JDBC type with default formats. Column types not listed, such as BINARY, give
	 * empty cells. The result set is closed only after all rows are read; on an exception it is
	 * left for the caller to close.
	 */
	private GridData resultSetToGridData(ResultSet dbRs, String charset) throws SQLException
	{
		ResultSetMetaData rsMeta = dbRs.getMetaData();
		
		// header
		GridData data = new GridData();
		List<String> header = new ArrayList<String> ();
		data.setStringHeaders(header);
		try{
			for (int i = 1; i <= rsMeta.getColumnCount(); i ++)
			{
				String name = rsMeta.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(name))
					name = rsMeta.getColumnName(i);

				header.add(name);
			}
		}catch (NullPointerException e) {
			// A NullPointerException while reading column labels is reported as
			// SQL_MSSQL_TYPE_ERROR.
			throw new BOFException(GaltaNorErrorCode.SQL_MSSQL_TYPE_ERROR);
		}
		// data
		List<List<CellData>> cells = new ArrayList<List<CellData>>();
		data.setData(cells);
		DataFormatBO format = new DataFormatBO();

		while (dbRs.next())
		{
			List<CellData> row = new ArrayList<CellData>();
			cells.add(row);
			for (int i = 1; i <= rsMeta.getColumnCount(); i ++)
			{
				CellData cell = new CellData();
				row.add(cell);
				switch (rsMeta.getColumnType(i))
				{
				// BIT and TINYINT are read as ints.
				case Types.INTEGER: case Types.SMALLINT:
				case Types.TINYINT: case Types.BIT:
				{
					int intValue = dbRs.getInt(i);
					cell.setIntValue(intValue);
					if (!dbRs.wasNull()){
						cell.setDisplayValue(format.formatInteger(intValue, null));
					}
					else
						cell.setNull(true);
					break;
				}
				case Types.TIMESTAMP:
				{
					Timestamp dateTime = dbRs.getTimestamp(i);
					cell.setDateValue(ValueType.DATETIME, dateTime);
					if (dateTime != null)
						cell.setDisplayValue(format.formatTimestamp(dateTime, null));
					else
						cell.setNull(true);
					break;
				}
				// BIGINT, DECIMAL and NUMERIC are all read through getDouble.
				case Types.BIGINT: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
				{
					double doubleValue = dbRs.getDouble(i);
					cell.setDoubleValue(doubleValue);
					if (!dbRs.wasNull())
						cell.setDisplayValue(format.formatDouble(doubleValue, null));
					else
						cell.setNull(true);
					break;
				}
				case Types.REAL://先按float取值再转为double，避免多出一串数字
				{
					float floatValue = dbRs.getFloat(i);
					// Going through Float.toString keeps the float's short decimal form: 0.1f
					// widened directly is 0.10000000149011612, through the string it is 0.1.
					double doubleValue = Double.valueOf(Float.toString(floatValue));
					cell.setDoubleValue(doubleValue);
					if (!dbRs.wasNull())
						cell.setDisplayValue(format.formatDouble(doubleValue, null));
					else
						cell.setNull(true);
					break;
				}
				case Types.CHAR: case Types.VARCHAR:
				case Types.LONGVARCHAR:
				{
					String oldStr = dbRs.getString(i);
					String newStr = oldStr;
					// Strings are re-decoded from the data source charset; the null flag follows
					// the raw value.
					newStr = StringUtil.changeCharsetFrom(oldStr, charset);
					cell.setStringValue(newStr);
					cell.setNull(oldStr == null);
					cell.setDisplayValue(cell.getStringValue());
					break;
				}
				case Types.DATE:
				{
					Date date = dbRs.getDate(i);
					cell.setDateValue(ValueType.DATE, date);
					if (date != null){
						cell.setDisplayValue(format.formatDate(date, null));
					}
					else
						cell.setNull(true);
					break;
				}
				case Types.TIME:
				{
					Time time = dbRs.getTime(i);
					cell.setDateValue(ValueType.TIME, time);
					if (time != null){
						cell.setDisplayValue(format.formatTime(time, null));
					}
					else
						cell.setNull(true);
					break;
				}
				case Types.CLOB:
				{
					Reader reader = dbRs.getCharacterStream(i);
					if(reader==null){
						cell.setNull(true);
						cell.setStringValue("");
					}
					else{
						try{
							StringBuilder result = new StringBuilder (4096);
							char [] charbuf = new char [4096];
							// Reads in 4096-character chunks until read returns 0 or -1.
							for (int z = reader.read(charbuf); z > 0; z = reader.read(charbuf))
								result.append(charbuf, 0, z);
							cell.setStringValue(result.toString());
							cell.setDisplayValue(cell.getStringValue());
						}catch (IOException ex){
							throw new BOFException(GaltaNorErrorCode.SQL_ERROR, ex);
						}finally{
							try {
								// Errors while closing the reader are ignored once the text has
								// been taken.
								reader.close();
							} catch (IOException ex) {
							}
						}
					}
					break;
				}
				}
			}
		}

		dbRs.close();
		return data;
	}
	
	/**
	 * rawSql中分析输出字段后，重新设置viewState中的outputField
	 */
	private void resetDetectOutputFields(ResultSet dbRs)
	{
		// Rebuilds viewState's output fields from a raw SQL result: one field per column, named
		// and typed as in getFieldsInfoBySql, then overlaid with the settings of the previously
		// stored field of the same name and finally with the view definition's field of that name,
		// so the view definition wins. The list is refilled in place, so anything holding the same
		// list sees the new fields.
		ResultSetMetaData rsmd = null;
		List<String> names = new ArrayList<String>();
		List<ValueType> types = new ArrayList<ValueType>();
		
		try{
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for (int i = 1; i <= cLen; i ++)
			{
				String cName = rsmd.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(cName))
					cName = rsmd.getColumnName(i);
				
				// Same duplicate-name suffixing as getFieldsInfoBySql, e.g. A, A, A become A, A1,
				// A2.
				if (names.contains(cName))
				{
					int suffix = 0;
					while(names.contains(cName+ ++suffix)){}
					cName += suffix;
				}
				names.add(cName);
				ValueType cType = ValueType.UNKNOWN;
				switch (rsmd.getColumnType(i))
				{
				case Types.INTEGER:
				case Types.SMALLINT:
					cType = ValueType.INTEGER;
					break;
				case Types.TIMESTAMP:
					cType = ValueType.DATETIME;
					break;
				case Types.BIGINT:
				case Types.REAL:
				case Types.FLOAT:
				case Types.DOUBLE:
					cType = ValueType.DOUBLE;
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// 小数位为0且精度小于10时按整数处理，否则按浮点数处理
					if (rsmd.getScale(i) == 0 && rsmd.getPrecision(i) < 10)
						cType = ValueType.INTEGER;
					else
						cType = ValueType.DOUBLE;
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					cType = ValueType.STRING;
					break;
				case Types.DATE:
					cType = ValueType.DATE;
					break;
				case Types.TIME:
					cType = ValueType.TIME;
					break;
				case Types.BINARY:
				case Types.BLOB:
					cType = ValueType.BINARY;
					break;
				case Types.LONGVARBINARY:
					cType = ValueType.BINARY;
					break;
				case Types.CLOB:
					cType = ValueType.ASCII;
					break;
				default:
					cType = ValueType.UNKNOWN;
					break;
				}
				types.add(cType);
			}
			//所有字段
			List<ReportField> reportFields = new ArrayList<ReportField>();
			//viewState中保存的fields
			List<ReportField> bvReportFields = viewState.getOutputFields();
			for (int i = 0; i < names.size(); i++) {
				String fieldName = names.get(i);
				ValueType fieldType = types.get(i);
				String fieldId = FieldType.TEXT_FIELD.name() + "." + fieldName;
				// rField starts with the type detected from the metadata.
				ReportField rField = createRawSqlReportField(fieldName, fieldType);
				for (ReportField reportField : bvReportFields) {
					// A stored field with the same name passes on its data type, format and
					// transform rule, so user settings survive re-detection.
					if (reportField.getName().equals(rField.getName())) {
						rField.setDataType(reportField.getDataType());
						rField.setFormat(reportField.getDataFormat());
						rField.setTransformRule(reportField.getTransformRule());
					} 
				}
				reportFields.add(rField);
			}
			
			//用viewField的信息更新reportField
			List<BusinessViewOutputFieldBO> veiwFields = getView().getOutputFieldList();
			for (BusinessViewOutputFieldBO viewField : veiwFields) {
				String viewFieldName = viewField.getName();
				for (ReportField reportField : reportFields) {
					String reportFieldName = reportField.getName();
					// View definition fields also supply alias and id; applied last, they override
					// the previous step.
					if (StringUtil.equals(viewFieldName, reportFieldName)) {
						reportField.setAlias(viewField.getAlias());//别名
						reportField.setId(viewField.getId());//viewid
						reportField.setDataType(viewField.getDataType());//类型格式化信息
						reportField.setFormat(viewField.getDataFormat());
						reportField.setTransformRule(viewField.getTransformRule());
					}
				}
			}
			
			// Cleared and refilled rather than replaced, so the list object held by viewState
			// stays the same.
			viewState.getOutputFields().clear();
			for (ReportField reportField : reportFields) {
				viewState.getOutputFields().add(reportField);
			}
		}
		catch (Exception e){
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e);
		}
	}

	/**
	 * Builds a standalone report field for a raw SQL column on a new XML element named field, with
	 * the detected type; e.g. column "amount" gets raw SQL field id "TEXT_FIELD.amount". Used by
	 * resetDetectOutputFields for every detected column.
	 */
	public ReportField createRawSqlReportField(String fieldName, ValueType fieldType){
		ReportField ret = new ReportField(XmlUtility.newDocument().createElement("field"));
		//rawsql文本字段的id由TEXT_FIELD前缀加字段名组成，name、alias均为字段名
		String fieldId = FieldType.TEXT_FIELD.name()+"."+fieldName;
		ret.setRawSqlFieldId(fieldId);
		ret.setName(fieldName);
		ret.setAlias(fieldName);
		ret.setDataType(fieldType);
		return ret;
	}
	
	/**
	 * 从数据库中获取数据
	 */
	@Override
	public GridData getGridDataFromDatabase()
	{
		// Streams the view's full result without paging or copying into memory: the query runs
		// once and the returned GridData's data is a GridDataList over the open result set. On
		// success the connection stays open and belongs to that list; on failure everything is
		// closed and the error carries the SQL and message.
		String sql = null;
		String charset = getView().getDataSource()==null ? 
				null : getView().getDataSource().getDbCharset();
		boolean isProcedureView = getView().isProcedureView();
		CatalogElementType queryType = getView().getQueryType();
		
		Expression expr = getView().getTableExpression();
		//先把字段expression的参数替换写进去
		SQLBuilder.setParametersValue(expr,viewState);
		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		long startTime = System.currentTimeMillis();
		try
		{
			dbConn = ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
			// SQL execution logging is turned on for every data source except the one whose id
			// equals this literal.
			if (!"DS.SYSTEM知识库".equals(getView().getDataSourceID())) {
				isWriteSQLExecuteLog = true;
			}
			if(dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE){
				dbConn.setAutoCommit(false);
			}
			if (!isProcedureView)
			{
				// Non-procedure views run the expression's prepare statements first, split on
				// SqlText.STATEMENT_END.
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				runPrepareSQL(dbConn,prepareSQL.split(SqlText.STATEMENT_END));
			}
			
			if (!isProcedureView)
			{
				// Raw SQL has its whitespace collapsed, and its output fields are re-detected from
				// the result before the GridDataList is built, because the list maps fields to
				// columns when constructed.
				if(queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW){
					sql = SQLBuilder.getRawSQL(expr, viewState);
					//sql中换行符、tab符替换为空格
					sql = sql.replaceAll("\\s+", " ");
					// The statement is kept in runningStat because GridDataList.close takes the
					// connection from it.
					runningStat = JdbcUtil.prepareStatement(dbConn, sql);
					dbRs = ((PreparedStatement) runningStat).executeQuery();
					dbStat = dbRs.getStatement();
					//重置viewstate中输出字段
					resetDetectOutputFields(dbRs);
				}else{
					sql = SQLBuilder.getSQL(expr,viewState);
					runningStat = JdbcUtil.prepareStatement(dbConn, sql);
					dbRs = ((PreparedStatement) runningStat).executeQuery();
					dbStat = dbRs.getStatement();
				}
			}
			else
			{
				// Page 0 and Integer.MAX_VALUE make runProcedure skip no rows.
				dbRs = runProcedure(dbConn, viewState.getDbType(), 0, Integer.MAX_VALUE);
				dbStat = dbRs.getStatement();
			}
			
			GridData result = new GridData();
			result.setHeaders(viewState.getOutputFields());
			result.setOrderBys(viewState.getOrderBys());

			gridDataList = new GridDataList(result, dbRs);
			result.setData(gridDataList);
			// The logged time covers everything since the method started, including connecting and
			// prepare statements.
			long runningTime = System.currentTimeMillis() - startTime;// 执行时间
			if (isWriteSQLExecuteLog) {
				writeSQLExecuteLog(runningTime, sql); // 写SQL执行日志
			}
			return result;
		}
		catch (Exception e){
			// Only a failure closes the objects here; on success their ownership passes to
			// gridDataList.
			closeDBObject(dbRs, dbStat, dbConn);
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e).setDetail(sql+";"+e.getMessage());
		}
	}
    
    /**
     * Copies one window of rows starting at page pageNum from the source into the memory table and
     * records it as startPage..endPage. The window holds maxRows rows: the page size, or
     * MEMDB_MAXROW (default 1000) when the view caches, never less than one page. Returns the
     * exact count when page 0 held every row; otherwise tooMuchRows is set and dataRows or
     * Integer.MAX_VALUE is returned. Java views are handed to executeInJavaQuery.
     */
    private int executeInDatabase(int pageNum) {

		BusinessViewBO view = getView();
		if (view.getQueryType() == CatalogElementType.JAVA_BUSINESS_VIEW) {
			return executeInJavaQuery(pageNum);
		}
		this.tooMuchRows = false;
		// A simple filter that yields an expression for this database counts as filtering done in
		// the database; getDistinctValue then queries the source instead of the memory table.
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
			if(!"DS.SYSTEM知识库".equals(view.getDataSourceID())){
				this.isWriteSQLExecuteLog = true;
			}
			
			// Auto-commit is set explicitly in both cases here, so a pooled connection left in
			// manual mode is switched back when no transaction is wanted.
			if (dbConn.getMetaData().supportsTransactions() && view.getDataSource().getTransactionIsolation() != 0) {
				dbConn.setAutoCommit(false);
			} else {
				dbConn.setAutoCommit(true);
			}
			// 如果不是存储过程类型，需要执行prepare sql。
			if (!isProcedureView) {
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
			}

			// 设置显示数据最大行数。
			int maxRows = viewState.getRowsPerPage();
			if (view.isEnabledCache()) {
				ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
				maxRows = (config == null ? 1000 : Integer.parseInt(config.getValue()));
			}
			maxRows = Math.max(maxRows, viewState.getRowsPerPage());
			// 执行SQL并将数据写入到临时表中。
			if (!isProcedureView) {
				if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
					sql = SQLBuilder.getRawSQL(expr, viewState);
					sql = sql.replaceAll("\\s+", " ");
					// Raw SQL is not rewritten for paging; runRawSQL skips rows on the cursor, and
					// the output fields are then re-detected from the result.
					dbRs = runRawSQL(dbConn, sql, pageNum);
					resetDetectOutputFields(dbRs);
				} else {
					sql = SQLBuilder.getSQL(expr, viewState);
					// runSQL returns a cursor just before the first row of page pageNum, limited
					// to about maxRows rows.
					dbRs = runSQL(dbConn, sql, pageNum, maxRows);
				}
			} else {
				dbRs = runProcedure(dbConn, viewState.getDbType(), pageNum, maxRows);
			}
			dbStat = dbRs.getStatement();

			// 创建insert语句
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			memConn = getCurrentConnection();
			// For INFORMIX procedures the memory columns come from the procedure's declared
			// fields; otherwise from the result metadata, whose types line up with the bindings
			// below.
			if (viewState.getDbType() == DBType.INFORMIX && isProcedureView) {
				initDataTable();
			} else {
				initDataTable(dbRs.getMetaData());
			}
			// One placeholder per result column; e.g. three columns give "insert into T…
			// values(?,?,?)" once the trailing comma is replaced by ')'.
			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(this.dataTableId).append(" values(");
			for (int i = 0; i < rsMeta.getColumnCount(); i++) {
				memSQL.append("?,");
			}
			memSQL.setCharAt(memSQL.length() - 1, ')');
			memStat = JdbcUtil.prepareStatement(memConn, memSQL.toString());

			// 执行insert语句，将数据插入内存表。
			this.rowsCount = 0;
			// next runs before the limit check, so when maxRows is reached one more source row has
			// been consumed; rowsCount < maxRows afterwards means every row was copied.
			while (dbRs.next() && this.rowsCount < maxRows) {
				// getBatchSize returns 25, so the counter advances on every row and the pending
				// batch is flushed each time it reaches a multiple of 25, before the current row
				// is added: the first flush sends 24 rows, later ones 25.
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
						// Decimal and floating columns all go in as doubles; SQL NULL is kept by
						// checking wasNull after each getter.
						double dv = dbRs.getDouble(i);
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
						// BIGINT is bound as a double to match the double column initDataTable
						// creates for it.
						double bigintValue = dbRs.getDouble(i);
						if (dbRs.wasNull()) {
							memStat.setNull(i, Types.BIGINT);
						} else {
							memStat.setDouble(i, bigintValue);
						}
						break;
					case Types.DATE: // 91
						// On ORACLE DATE values are copied as timestamps to keep the time of day,
						// matching the timestamp column initDataTable creates for them.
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
					// Any other column type is stored as an empty string.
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

			// INFORMIX results always count as too many rows, so row counts and distinct values go
			// to the source database.
			if (viewState.getDbType() == DBType.INFORMIX) {
				this.tooMuchRows = true;
			}

			// 计算结束页
			this.endPage = this.startPage + (this.rowsCount / viewState.getRowsPerPage());
			// The window spans the whole pages copied plus, when the source ran out, the last
			// partial page; e.g. with 20 rows per page and maxRows 1000, 1000 rows from page 0
			// give endPage 50, while 45 rows give endPage 3, pages 0 to 2 with 5 rows on the last.
			if (this.rowsCount < maxRows) {
				this.endPage++;
			}
			// An empty result still yields a one-page window so the same page is not reloaded at
			// once.
			if (this.endPage == this.startPage) {
				this.endPage++;
			}

			// Flushes rows still waiting in the batch.
			if ((getBatchSize() > 0 && this.rowsCount > 0)) {
				memStat.executeBatch();
			}

			// Only when page 0 held every row is rowsCount the true total; every other case leaves
			// the total unknown.
			if (pageNum == 0 && this.rowsCount < maxRows) {
				return this.rowsCount;
			} 
			dbRs.close();
			dbStat.close();

			this.tooMuchRows = true; // the data in db is too much

			// dataRows below 0 means no count is known, which is reported as Integer.MAX_VALUE.
			if (this.dataRows < 0) {
				return Integer.MAX_VALUE;
			}
			return this.dataRows;

		} catch (BOFException ex) {
			// BOFException passes through unchanged; anything else becomes SQL_ERROR_FOR_GET_DATA
			// with the SQL and message.
			throw ex;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR_FOR_GET_DATA, e)
					.setDetail(sql + ";" + e.getMessage());
		} finally {
			try {
				// Cleanup order: source result set and statement, the expression's cleanup
				// statements and temp tables on the still-open source connection, then the insert
				// statement. The nested finally closes the source connection and clears the
				// logging flag even when cleanup fails; the memory connection stays open for later
				// page reads.
				closeDBObject(dbRs, dbStat, null);
				if (expr != null && dbConn != null) {
					try {
						runPrepareSQL(dbConn, expr.getSQLPart().getCleanupSqlStr().split(SqlText.STATEMENT_END));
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
	
	/**
	 * Fills the store from a Java query instead of SQL. The query data is configured through
	 * whichever capability interfaces it implements, gets the view's parameter values and returns
	 * a GridData. ISimpleData results are post-processed in HSQLDB and kept in
	 * javaQuerySimpleGridData; others are copied into the memory table with the window and count
	 * rules of executeInDatabase. Every failure becomes JAVA_QUERY_DEFINE_CLASS_ERROR.
	 */
	private int executeInJavaQuery(int pageNum) {
		JavaQuery javaQuery = (JavaQuery) getView().getMainQuery();
		IJavaQueryData javaQueryData = null;
		
		Connection memConn=null;
		PreparedStatement memStat = null;
		try {
			javaQuery.initJavaQueryData();
			javaQueryData = javaQuery.getJavaQueryData();
			
			//ICalculateFieldSupport与ISimpleCalculateFieldSupport不能同时实现
			if(javaQueryData instanceof IJavaQueryData.ICalculateFieldSupport){
				// Query data implementing both calculated-field interfaces is rejected.
				if(javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport){
					throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT);
				}
				// Each output field backed by a view calculated field is registered with the query
				// data under its referenced name with its expression.
				for(ReportField field: viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if(bvField==null){
						continue;
					}
					AbstractFieldBO refField = bvField.getReferencedField();
					if(refField instanceof BusinessViewCalcFieldBO){
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						
						((IJavaQueryData.ICalculateFieldSupport)javaQueryData).addCalcField(refField.getName(), exp);
					}
				}
			}
			
			if(javaQueryData instanceof IJavaQueryData.IWhereSupport){
				((IJavaQueryData.IWhereSupport)javaQueryData).setWhereExpression(javaQuery.getTheWhere());
			}
			
			// The order map is keyed by referenced field name in OrderBy order; an OrderBy whose
			// field id matches no output field is dropped.
			if(javaQueryData instanceof IJavaQueryData.IOrderSupport){
				Map<String,OrderByType> orderBys = new LinkedHashMap<String, OrderByType>();
				for(OrderBy orderBy: viewState.getOrderBys()) {
					for(ReportField field: viewState.getOutputFields()) {
						BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
						if(bvField==null){
							continue;
						}
						if(!bvField.getId().equals(orderBy.getFieldId())){
							continue;
						}
						AbstractFieldBO refField = bvField.getReferencedField();
						orderBys.put(refField.getName(), orderBy.getOrderByType());
						break;
					}
				}
				((IJavaQueryData.IOrderSupport)javaQueryData).setOrderBy(orderBys);
			}
			
			// Java outputs not shown in the report get COUNT once any shown field is aggregated,
			// so they do not become grouping columns; e.g. outputs a, b, c with a shown as SUM and
			// b shown plain give {a: SUM, c: COUNT}, leaving b as the group key.
			if(javaQueryData instanceof IJavaQueryData.IAggregateSupport){
				Map<String,AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();
				Set<String> fields = new HashSet<String>();
				for(JavaQueryOutputField f : javaQueryData.getOutputFields()){
					fields.add(f.getName());
				}
				for(ReportField field: viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if(bvField==null){
						continue;
					}
					AbstractFieldBO refField = bvField.getReferencedField();
					fields.remove(refField.getName());
					if(field.getAggregateMethod()!=AggregateMethod.NULL) {
						aggregate.put(refField.getName(), field.getAggregateMethod());
					}
				}
				if(aggregate.size()>0){
					for(String f: fields){
						aggregate.put(f, AggregateMethod.COUNT);
					}			
				}
				((IJavaQueryData.IAggregateSupport)javaQueryData).setAggregate(aggregate);
			}
			
			JavaQuery query = (JavaQuery) getView().getMainQuery();
			for(OutputParameter outputParam : viewState.getOutputParameters()) {
				// The first child id selects the Java query parameter; output parameters that map
				// to no id are skipped.
				String key = outputParam.getChildren().get(0);
				List<String> ids = query.getJavaQueryDefineParamIdByParamId(key);
				if(ids.size()==0){
					continue;
				}
				String id = ids.get(0);
				// The value is looked up by the child key only when it starts with "APPARAM.";
				// otherwise by the output parameter's own id.
				if(!key.startsWith("APPARAM.")) {
					key = outputParam.getId();
				}
				ParamValue pv = viewState.getParamValues().get(key);
				// Every value kind is passed as a string, used as both value and display value.
				if(pv instanceof StrValue) {
					String str = ((StrValue) pv).getValue();
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof DateValue) {
					String str = ((DateValue) pv).getValue();
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof NumValue) {
					String str = String.valueOf(((NumValue) pv).getValue());
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof MemberValue){
					String str = ((MemberValue)pv).getValue();
					javaQueryData.setParameterValue(id, str, str);
				}
				else if(pv instanceof MemberSetValue){
					@SuppressWarnings("unchecked")
					List<String> list = ((MemberSetValue)pv).getValue();
					// A member set is passed as a JSON array text, e.g. ["x","y"].
					String value = JSONArray.fromCollection(list).toString();
					javaQueryData.setParameterValue(id, value, value);
				}
				else if(pv instanceof MultiValue){
					String value = ((MultiValue)pv).getValue();
					javaQueryData.setParameterValue(id, value, value);
				}
			}

			int maxRows = 0;
			// Non-simple data is fetched from the page's first row, e.g. page 3 at 20 rows per
			// page starts at row 60; ISimpleData returns all rows from 0 and is sliced later by
			// recalculateGridData.
			int fromRow = pageNum*viewState.getRowsPerPage();
			if(javaQueryData instanceof IJavaQueryData.ISimpleData){
				maxRows = Integer.MAX_VALUE;
				fromRow = 0;
			}else{	
				ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
				maxRows = (config==null) ? 1000 : Integer.parseInt(config.getValue());
			}
			maxRows = Math.max(maxRows, viewState.getRowsPerPage()); //要求内存数据表最少要能装得下viewState.getRowsPerPage()
			GridData gridData = javaQueryData.getGridData(fromRow,maxRows);
			if(javaQueryData instanceof IJavaQueryData.ISimpleData){
				// The page slice, aggregation, filter and ordering are reapplied in HSQLDB, then
				// the headers are replaced by output field names and the total is marked unknown.
				recalculateGridData(gridData, javaQuery, javaQueryData, pageNum*viewState.getRowsPerPage(), viewState.getRowsPerPage());
				gridData.setOrderBys(viewState.getOrderBys());
				gridData.setHeaders(null);
				List<String> headers = new ArrayList<String>();
				for(ReportField f : viewState.getOutputFields()){
					headers.add(f.getName());
				}
				gridData.setStringHeaders(headers);//used by DBSQLResultStore
				gridData.setTotalRowsCount(Integer.MAX_VALUE);
			}
			// Each simple calculated field appends a header and one evaluated cell per row, in
			// output field order.
			if(javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport){
				for(ReportField field: viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if(bvField==null){
						continue;
					}
					AbstractFieldBO refField = bvField.getReferencedField();
					if(refField instanceof BusinessViewCalcFieldBO){
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						List<String> headers = gridData.getStringHeaders();
						headers.add(refField.getName());
						for(List<CellData> row: gridData.getData()){
							SimpleJavaQueryDataCalcFieldEvaluator.evaluate(headers, row, exp);
						}
					}
				}
			}
			
			// Simple data is finished here and served from memory; the memory table is not used.
			if(javaQueryData instanceof IJavaQueryData.ISimpleData){
				javaQuerySimpleGridData = gridData;
				return gridData.getRowsCount();
			}
			
			List<ReportField> fields = viewState.getOutputFields();
			initDataTable(fields);
		    
		    // colIndexs[j] is the data column whose header equals output field j's view field
		    // name; an unmatched field keeps 0, the first column.
		    int[] colIndexs = new int[fields.size()];
			List<String> stringHeaders = gridData.getStringHeaders();
	    	for(int j=0;j<fields.size();j++){
				ReportField f = fields.get(j);
				for(int z=0;z<stringHeaders.size();z++){
					if(f.getBusinessViewField()==null) continue;
					if(f.getBusinessViewField().getName().equals(stringHeaders.get(z))){
						colIndexs[j] = z;
						break;
					}
				}	    		
	    	}	  
			
			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(dataTableId).append(" values(");
		    
		    // Placeholders are made only for fields with a view field, matching the columns
		    // initDataTable(fields) creates.
		    for (int i = 0; i < fields.size(); i++) {
		    	if(fields.get(i).getBusinessViewField()==null){
					continue;
				}
		    	memSQL.append("?,");
		    }
		    memSQL.setCharAt(memSQL.length()-1, ')');
			memConn = getCurrentConnection();
		    memStat = JdbcUtil.prepareStatement(memConn, memSQL.toString());
		    rowsCount = 0;
			int gridRowCount = gridData.getRowsCount();
			boolean addBatch = false;
			for(int i = 0; i < gridRowCount; i++) {
				// The counter advances only when the page size is not 1, and the pending batch is
				// flushed whenever it reaches a multiple of the page size, before the current row
				// is added.
				if(getRowsPerPage()!=1 && (++rowsCount)%getRowsPerPage()==0 && getBatchSize()>0){
					memStat.executeBatch();
				}
				List<CellData> cell = gridData.getData().get(i);
				for(int j = 0; j < colIndexs.length; j++) {
					switch(fields.get(j).getDataType()) {
					case INTEGER:
						memStat.setInt(j+1, cell.get(colIndexs[j]).getIntValue());
						break;
					case DOUBLE:
						double v = cell.get(colIndexs[j]).getDoubleValue();
						// A NaN double is stored as SQL NULL.
						if(Double.isNaN(v)){
							memStat.setNull(j+1, Types.DOUBLE);
						}else{	
							memStat.setDouble(j+1, v);
						}						
						break;
					case STRING:
						memStat.setString(j+1, cell.get(colIndexs[j]).getStringValue());
						break;
					case DATE:
						memStat.setDate(j+1, cell.get(colIndexs[j]).getDateValue() == null ? null : new Date(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case TIME:
						memStat.setTime(j+1, cell.get(colIndexs[j]).getDateValue() == null ? null : new Time(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case DATETIME:
						memStat.setTimestamp(j+1, cell.get(colIndexs[j]).getDateValue() == null ? null : new Timestamp(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					default:
						memStat.setString(j+1, "");
						break;
					}
				}
				if(getBatchSize()>0){
					memStat.addBatch();
					addBatch = true;
				}else{
					memStat.executeUpdate();
				}	
			}
			if(addBatch && getBatchSize()>0){
				memStat.executeBatch();
			}
			
			// Same window arithmetic as executeInDatabase, based on the number of rows the query
			// data returned.
			startPage = pageNum;//pageNum从0开始
			endPage = startPage + gridRowCount / viewState.getRowsPerPage();
			if(gridRowCount < maxRows) endPage++;
			if(endPage==startPage){
				endPage++;
			}
			if(pageNum==0 && gridRowCount < maxRows){
				return gridRowCount;
			}
			boolean needCount = true;
			// A negative setting defers to the QUERY_RETRIEVECOUNT system config, which disables
			// counting only when present and false; 0 disables counting; a positive value enables
			// it. Without counting the total is Integer.MAX_VALUE, with it the query data's own
			// row count.
			int retrieveCount = getRetrieveCountSettingValue();
			if(retrieveCount<0){
				String id = SysParams.QUERY_RETRIEVECOUNT.name();
				ISystemConfig retrieve = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(id);
				if(retrieve!=null && !Boolean.parseBoolean(retrieve.getValue())){
					needCount = false;
				}
			}else if(retrieveCount==0){
				needCount = false;
			}
			if(!needCount){
				return Integer.MAX_VALUE;
			}
			return javaQueryData.getRowCount();
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}finally{
			closeDBObject(null, memStat, null);
		}
	}

	/**
	 * 重新计算表格查询结果
	 * @param gridData 原始表格查询结果
	 * @param javaQuery 定义javaQuery
	 * @param javaQueryData 解析后的javaQuery数据
	 * @param from 重新计算范围
	 * @param count 重新计算范围
	 */
	private void recalculateGridData(GridData gridData,
			JavaQuery javaQuery,
			IJavaQueryData javaQueryData, int from, int count) {

		// Loads gridData's rows into a scratch HSQLDB table named datas on the store's memory
		// connection, then queries it to reapply where, aggregation, grouping and ordering, taking
		// count rows from row from, and replaces gridData's rows with the result. Each Java output
		// field becomes a column J{i}_{letters and digits of its name}; result cells are typed by
		// the report fields.
		Connection conn = this.getCurrentConnection();
		StringBuilder sql = new StringBuilder();
		StringBuilder insertSql = new StringBuilder();

		sql.append("create table datas(");
		insertSql.append("insert into datas(");
		Map<String, String> fieldToColName = new HashMap<String, String>();

		for(int i=0;i<javaQueryData.getOutputFields().size();i++) {

			JavaQueryOutputField field = javaQueryData.getOutputFields().get(i);
			String colName = field.getName();
			// e.g. field "Sales Amt" at position 2 becomes J2_SalesAmt; the position prefix keeps
			// names unique after stripping.
			colName = "J" + i + '_' + colName.replaceAll("[^a-zA-Z0-9]", "");

			fieldToColName.put(field.getName(), colName);

			sql.append(colName).append(' ');
			// Each column gets the HSQL column type for the field's data type.
			sql.append(UpgradeHelper.getColumnTypeSQL(DBType.HSQL,
					field.getDataType()));

			sql.append(',');

			insertSql.append(colName).append(',');
		}
		// Drops the trailing comma before closing the column list.
		sql.setLength(sql.length()-1);
		sql.append(')');

		insertSql.setLength(insertSql.length()-1);
		insertSql.append(") values(");
		for(int i=0;i<javaQueryData.getOutputFields().size();i++) {
			insertSql.append("?,");
		}
		insertSql.setLength(insertSql.length()-1);
		insertSql.append(')');

		String sqlText = sql.toString();

		try {

			// datas is dropped first so each call starts from a fresh table on the shared memory
			// connection.
			PreparedStatement prep = conn.prepareStatement("DROP TABLE IF EXISTS datas");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement(sqlText);
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement(insertSql.toString());
			List<List<CellData>> datas = gridData.getData();
			for(List<CellData> row : datas) {
				// Cell i binds to column i+1, so row cells must follow getOutputFields order;
				// cells of other types leave their parameter unbound.
				for(int i=0;i<row.size();i++) {

					CellData c = row.get(i);

					switch(c.getType()) {

						case INTEGER: {
							prep.setInt(i+1, c.getIntValue());
							break;
						}

						case DOUBLE: {
							prep.setDouble(i+1, c.getDoubleValue());
							break;
						}

						case STRING: {
							prep.setString(i+1, c.getStringValue());
							break;
						}

						case DATE: {
							prep.setDate(i+1, c.getDateValue() == null ? null : new java.sql.Date(
									c.getDateValue().getTime()));
							break;
						}

						case TIME: {
							prep.setTime(i+1, c.getDateValue() == null ? null : new java.sql.Time(
									c.getDateValue().getTime()));
							break;
						}
						case DATETIME: {
							prep.setTimestamp(i+1, c.getDateValue() == null ? null : new java.sql.Timestamp(
									c.getDateValue().getTime()));
							break;
						}

						default: {
							break;
						}
					}
				}

				// Rows are inserted one at a time, without batching.
				prep.executeUpdate();
			}
			prep.close();



			// Same aggregate rule as executeInJavaQuery: once any shown field aggregates, unshown
			// Java fields get COUNT.
			Map<String, AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();

			Set<String> fields = new HashSet<String>();

			for(JavaQueryOutputField f : javaQueryData.getOutputFields()) {
				fields.add(f.getName());
			}


			for(ReportField field : this.viewState.getOutputFields()) {

				BusinessViewOutputFieldBO bvField =
						field.getBusinessViewField();
				if(bvField==null) {
					continue;
				}

				AbstractFieldBO refField = bvField.getReferencedField();

				fields.remove(refField.getName());

				if(field.getAggregateMethod() != AggregateMethod.NULL) {
					aggregate.put(refField.getName(), field.getAggregateMethod());
				}
			}

			if(aggregate.size()>0) {
				for(String f : fields) {
					aggregate.put(f, AggregateMethod.COUNT);
				}
			}

			// HSQLDB's "select limit <offset> <count>" form; e.g. from 40 and count 20 give
			// "select limit 40 20 ".
			StringBuilder querySql = new StringBuilder("select");
			querySql.append(" limit ").append(from).append(' ')
					.append(count).append(' ');

			boolean hasAggregate = (aggregate!=null && aggregate.size()!=0);

			if(hasAggregate) {

				for(ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField =
							field.getBusinessViewField();
					if(bvField==null) {
						continue;
					}

					AbstractFieldBO refField = bvField.getReferencedField();

					// With aggregation a calculated field is registered with the query data and
					// adds no select column.
					if(refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO)refField;
						Expression exp = calcField.getExpression();

						((IJavaQueryData.ICalculateFieldSupport)javaQueryData).addCalcField(
								refField.getName(), exp);

						continue;
					}

					JavaQueryOutputField f = ((JavaQueryFieldBO)refField)
							.getField();

					AggregateMethod m = aggregate.get(f.getName());
					if(m==null) {
						querySql.append(fieldToColName.get(f.getName())).append(',');
						continue;
					}

					// DISTINCT_COUNT becomes COUNT(distinct col); any other method is used as the
					// SQL function name, e.g. SUM(J0_amt).
					if(m==AggregateMethod.DISTINCT_COUNT) {
						querySql.append(AggregateMethod.COUNT.name()).append("(distinct ")
								.append(fieldToColName.get(f.getName()))
								.append("),");
					} else {
						querySql.append(m.name()).append('(')
								.append(fieldToColName.get(f.getName()))
								.append("),");

					}
				}
				querySql.setLength(querySql.length()-1);

				querySql.append(" from datas");

				/* where */
				if(javaQuery.getTheWhere()!=null
						&& javaQuery.getTheWhere().getExpressionItems().size()>0) {
					querySql.append(" where ");
					querySql.append('(');
					// Java field references in the where expression become column names; other
					// items contribute their own SQL text.
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {

						if (i instanceof JavaQueryFieldBO) {
							querySql.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						} else {
							querySql.append(i.getSQLPart().getSqlStr());
						}

					}
					querySql.append(") ");
				}

				/* group by */
				int groupByStart = querySql.length();
				// Every Java output without an aggregate becomes a grouping column.
				querySql.append(" group by ");
				// If no column is appended, the text still ends with " group by " rather than a
				// comma, so its length is reset to groupByStart and the clause disappears.
				for(JavaQueryOutputField f : javaQueryData.getOutputFields()) {
					if(!aggregate.containsKey(f.getName())) {
						querySql.append(fieldToColName.get(f.getName())).append(',');
					}
				}
				// 显示的字段都有聚合时没有分组列, 去掉" group by "
				querySql.setLength(querySql.charAt(querySql.length() - 1) == ',' ? querySql.length() - 1 : groupByStart);

			} else {

				// Without aggregation, a calculated field is inlined as its expression with field
				// references turned into column names.
				for(ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField =
							field.getBusinessViewField();
					if(bvField==null) {
						continue;
					}

					AbstractFieldBO refField = bvField.getReferencedField();

					if(refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO)refField;
						Expression exp = calcField.getExpression();
						for(IExpressionItem item : exp.getExpressionItems()) {
							if(item instanceof JavaQueryFieldBO) {
								JavaQueryFieldBO fitem = (JavaQueryFieldBO)item;
								querySql.append(fieldToColName.get(fitem.getName()));
							} else {
								querySql.append(item.getSQLPart().getSqlStr());
							}
						}
						querySql.append(',');
						continue;
					}

					JavaQueryOutputField f = ((JavaQueryFieldBO)refField)
							.getField();

					querySql.append(fieldToColName.get(f.getName())).append(',');
				}
				querySql.setLength(querySql.length()-1);

				querySql.append(" from datas");

				/* where */
				if(javaQuery.getTheWhere()!=null
						&& javaQuery.getTheWhere().getExpressionItems().size()>0) {
					querySql.append(" where ");
					querySql.append('(');
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {

						if (i instanceof JavaQueryFieldBO) {
							querySql.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						} else {
							querySql.append(i.getSQLPart().getSqlStr());
						}

					}
					querySql.append(") ");
				}

			}

			Map<String, OrderByType> orderBys = new LinkedHashMap<String, OrderByType>();

			/* order by */
			for(OrderBy orderBy : viewState.getOrderBys()) {

				// Order entries come from the output field whose view field id matches the
				// OrderBy, keyed by referenced field name.
				for(ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField =
							field.getBusinessViewField();
					if(bvField==null || !bvField.getId().equals(orderBy.getFieldId())) {
						continue;
					}

					AbstractFieldBO refField = bvField.getReferencedField();
					orderBys.put(refField.getName(), orderBy.getOrderByType());
					break;
				}
			}

			if(orderBys!=null && orderBys.size()!=0) {
				querySql.append(" order by ");

				for(Map.Entry<String, OrderByType> entry : orderBys.entrySet()) {
					String f = entry.getKey();
					String sqlPart = fieldToColName.get(f);

					// With aggregation an ordered aggregated field sorts by the same expression it
					// selects, e.g. SUM(J0_amt) desc.
					if(hasAggregate) {
						for(JavaQueryOutputField field : javaQueryData.getOutputFields()) {
							if(field.getName().equals(f)) {
								AggregateMethod m = aggregate.get(f);
								if(m!=null) {
									if(m==AggregateMethod.DISTINCT_COUNT) {
										sqlPart = AggregateMethod.COUNT.name() +
												"(distinct " + sqlPart + ')';
									} else {
										sqlPart = m.name() + '(' + sqlPart + ')';
									}
								}
							}
						}
					}

					OrderByType o = entry.getValue();


					// Any order type other than ASC sorts descending.
					if(o==OrderByType.ASC) {
						querySql.append(sqlPart).append(',');
					} else {
						querySql.append(sqlPart).append(" desc").append(',');
					}
				}

				querySql.setLength(querySql.length()-1);
			}

			sqlText = querySql.toString();

			log.debug("Rebuild:" + sqlText);

			prep = conn.prepareStatement(sqlText);
			ResultSet rs = prep.executeQuery();

			datas = new ArrayList<List<CellData>>();

			ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];
			DataFormatBO format = new DataFormatBO();
			String[] formats = new String[dataTypes.length];

			List<ReportField> reportFields = viewState.getOutputFields();
			// Output field i is read from column i+1.
			for(int i=0;i<dataTypes.length;i++) {
				dataTypes[i] = reportFields.get(i).getDataType();
				formats[i] = reportFields.get(i).getDataFormat();
			}

			while(rs.next()) {
				List<CellData> row = new ArrayList<CellData>();
				datas.add(row);

				for(int i=0;i<viewState.getOutputFields().size();i++) {
					ReportField field = viewState.getOutputFields().get(i);

					CellData c = new CellData();

					switch (field.getDataType()) {
						default:
							break;
						case DATETIME:
							Timestamp ts = rs.getTimestamp(i + 1);
							c.setDateValue(ValueType.DATETIME, ts == null ? null : new java.util.Date(ts.getTime()));
							if (c.getDateValue() != null)
								c.setDisplayValue(format.formatTimestamp(c.getDateValue(),
										formats[i]));
							break;
						case DATE:
							Date d = rs.getDate(i + 1);
							c.setDateValue(ValueType.DATE, d == null ? null : new java.util.Date(d.getTime()));
							if (c.getDateValue() != null)
								c.setDisplayValue(format.formatDate(c.getDateValue(), formats[i]));
							break;
						case INTEGER:
							c.setIntValue(rs.getInt(i + 1));
							c.setDisplayValue(format.formatInteger(c.getIntValue(), formats[i]));
							break;
						case STRING:
							c.setStringValue(rs.getString(i + 1));
							c.setDisplayValue(format.formatString(c.getStringValue(), formats[i]));
							break;
						case TIME:
							Time t = rs.getTime(i + 1);
							c.setDateValue(ValueType.TIME, t == null ? null : new java.util.Date(t.getTime()));
							if (c.getDateValue() != null)
								c.setDisplayValue(format.formatTime(c.getDateValue(), formats[i]));
							break;
						case DOUBLE:
							c.setDoubleValue(rs.getDouble(i + 1));
							c.setDisplayValue(format.formatDouble(c.getDoubleValue(), formats[i]));
							break;
					}

					// A SQL NULL read for the field marks the cell null after its display value
					// was set.
					if(rs.wasNull()) {
						c.setNull(true);
					}

					row.add(c);
				}
			}

			rs.close();
			prep.close();

			// The re-queried rows replace the original ones on the same GridData.
			gridData.setData(datas);


		} catch(SQLException se) {
			throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, se);
		}
	}
	
	/*
	 * 取得汇总数据
	 */
	private List<CellData> getAggregateData() throws SQLException {
		// Runs the view's aggregate SQL at the source and turns the result into grand-total cells.
		// Procedure and raw SQL views run nothing and get an empty list. Each field's type comes
		// from its subtotal Y-axis method, and placeholder columns become null cells that carry
		// the total caption on X-axis fields. Cells of every returned row are appended to the one
		// list.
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
				this.runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));

				if (!isRawSqlView) {
					sql = SQLBuilder.getAggregateSQL(expr, viewState);

					// INFORMIX SQL is split on ';': every part but the last is executed with
					// results discarded, and only the last is queried.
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
						dbStat = dbPrep;
						long startTime = System.currentTimeMillis();
						dbRs = dbPrep.executeQuery();
						long runningTime = System.currentTimeMillis() - startTime;
						if(isWriteSQLExecuteLog){
							writeSQLExecuteLog(runningTime, parts.get(parts.size()-1));
						}
					}
				}
			}

			// dbRs is still null when no aggregate query ran.
			if (dbRs == null)
				return result;
			// 取得数据类型
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			// 输出字段数据类型，做对比用
			ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];

			DataFormatBO format = new DataFormatBO(); // 数据格式化工具

			String[] formats = new String[dataTypes.length];

			List<ReportField> fields = viewState.getOutputFields();
			for (int i = 0; i < dataTypes.length; i++) {
				AggregateMethod method;
				AggregateMethod tmpMethod = null;
				// The last Y-axis definition with this field's id and a method decides: COUNT and
				// DISTINCT_COUNT give INTEGER, no method or NULL gives STRING, any other method
				// keeps the field's own type.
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
				// Columns are read by position up to the output field count, so the aggregate SQL
				// must return one column per output field in the same order.
				for (int i = 1; i <= fields.size(); i++) {
					String colName = rsMeta.getColumnLabel(i);

					// 列标签为空时取列名
					if (StringUtil.isNullOrEmpty(colName))
						colName = rsMeta.getColumnName(i);

					CellData cell = new CellData();

					ValueType dataType = dataTypes[i - 1];
					cell.setType(dataType);

					// A column labelled empty, '' or (constant) is a placeholder rather than a
					// total; it becomes a null cell, and on X-axis fields it shows the subtotal's
					// total caption.
					if (!(StringUtil.isNullOrEmpty(colName) || colName
							.equals("''") || colName.equals("(constant)"))) {
						switch (dataType) {
						case INTEGER:
							switch (rsMeta.getColumnType(i)) {
							// Integer totals from BIGINT or DECIMAL columns are kept as long
							// values; a null DECIMAL leaves the cell unset.
							case Types.BIGINT:
								Long longValue = dbRs.getLong(i);
								cell.setLongValue(longValue);
								cell.setDisplayValue(longValue.toString());
								break;
							case Types.DECIMAL:
								BigDecimal bigValue = dbRs.getBigDecimal(i);
								if (bigValue == null)
									break;
								cell.setLongValue(bigValue.longValue());
								cell.setDisplayValue(bigValue.toString());
								break;
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.LONGVARCHAR:
								try {
									String text = dbRs.getString(i);
									// A null or empty string leaves the cell unset; any other text
									// must parse as an int or SQL_TYPE_ERROR is raised.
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

							if (dbRs.wasNull())
								cell.setNull(true);
							break;

						case DOUBLE:
							switch (rsMeta.getColumnType(i)) {
							// Float totals go through Float.toString for the same short decimal
							// form used elsewhere.
							case Types.REAL:
							case Types.FLOAT:
								float floatValue = dbRs.getFloat(i);
								double doubleValue = Double.valueOf(Float
										.toString(floatValue));
								cell.setDoubleValue(doubleValue);
								break;
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.LONGVARCHAR:
								try {
									String text = dbRs.getString(i);
									if(text != null && !text.equals("")){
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

							// The double is formatted even when it came from SQL NULL; the null
							// flag is set afterwards.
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

						case DATE:
							cell.setDateValue(ValueType.DATE, dbRs.getDate(i));
							cell.setDisplayValue(format.formatDate(cell
									.getDateValue(), formats[i - 1]));
							if (cell.getDateValue() == null)
								cell.setNull(true);
							break;
						case TIME:
							cell.setDateValue(ValueType.TIME, dbRs.getTime(i));
							cell.setDisplayValue(format.formatTime(cell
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
			// Same cleanup order as executeInDatabase, with the connection closed and the logging
			// flag cleared in the inner finally.
			try{
				// 关闭
				closeDBObject(dbRs, dbStat, null);
				// 清除预处理的二维表
				// 无论if条件如何，清除二维表
				if (expr != null && dbConn != null) {
					try {
						String cleanupSQL = expr.getSQLPart().getCleanupSqlStr();
						this.runPrepareSQL(dbConn, cleanupSQL.split(SqlText.STATEMENT_END));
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
		// Counts the view's rows at the source. Procedure views run the procedure and count rows
		// up to MEMDB_MAXROW; INFORMIX counts a temporary table; other views wrap the view's SQL
		// in a count query. Returns Integer.MAX_VALUE when no data source is set or no count row
		// comes back, and stores a found count in rowsCount.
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
		    	
		    	// maxRows is 1000 when MEMDB_MAXROW is not configured.
		    	int maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
				dbRs = runProcedure(dbConn, viewState.getDbType(),0, maxRows);
				int count = 0;
				tooMuchRows = false;
				// Counting stops at maxRows + 1 rows: with maxRows 1000 the 1001st row sets
				// tooMuchRows and the count is reported as unknown.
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

			if (expr.isMutilSql() && expr.getOutputSql() > 0) {
				String firstPrepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
				this.runPrepareSQL(dbConn, firstPrepareSQL.split(SqlText.STATEMENT_END));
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
				// For INFORMIX the built SQL is set aside and FQIfxTemp, the table cleanup drops,
				// is counted instead.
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
			// Kept as runningStat while the count runs.
			this.runningStat = dbStat;

			// ORDER BY is removed before wrapping since ordering cannot change a count; the
			// derived table is aliased by dataTableId, e.g. "select count(*) from (select a from t
			// ) T…".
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
					String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1).getSQLPart().getSqlStr();
					try {
						this.runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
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

	}

	/**
	 * Removes the last ORDER BY clause that appears after the last " from ", cutting up to the ')'
	 * that closes an enclosing parenthesis or to the end. E.g. "select a from t order by a"
	 * becomes "select a from t ", and "select * from (select a from t order by a) x" becomes
	 * "select * from (select a from t ) x". Matching ignores case, and line breaks become spaces
	 * first.
	 */
	private String removeOrderByClause(String sql) {
		if (sql == null)
			return null;
		sql = sql.replaceAll("\n", " ").replaceAll("\r", " "); //$NON-NLS-1$ //$NON-NLS-2$
		int orderByIndex = sql.toLowerCase().lastIndexOf("order by"); //$NON-NLS-1$
		int fromIndex = sql.toLowerCase().lastIndexOf(" from "); //$NON-NLS-1$
		if (orderByIndex > 0 && orderByIndex > fromIndex) {
			String sub;
			int nextIndex = -1;
			// n starts at 1 so the scan stops at the first ')' without a matching '(' after the
			// clause; "order by f(x)" raises n to 2 and back to 1 and the scan goes on.
			int n = 1;
			char ch;
			for (int i = orderByIndex + "order by".length(), len = sql.length(); i < len; i++) { //$NON-NLS-1$
				ch = sql.charAt(i);
				if (ch == '(')
					n++;
				else if (ch == ')' && (--n == 0)) {
					nextIndex = i;
					break;
				}
			}
			sub = nextIndex == -1 ? "" : sql.substring(nextIndex); //$NON-NLS-1$
			sql = sql.substring(0, orderByIndex) + sub;
			return sql;
		} else
			return sql;
	}

	/**
	 * Drops the session temp tables named for each database, #tb on MSSQL and FQIfxTemp on
	 * INFORMIX. Procedure views and other databases do nothing, and errors such as a missing table
	 * are ignored.
	 */
	private void cleanup(Connection dbConn) {
		if (dbConn == null)
			return;
		try {
			if (getView().isProcedureView()) {
				return;
			}
			Statement stat;
			switch (viewState.getDbType()) {
			case MSSQL:
				stat = dbConn.createStatement();
				stat.executeUpdate("drop table #tb"); //$NON-NLS-1$
				stat.close();
				break;
			case INFORMIX:
				stat = dbConn.createStatement();
				stat.executeUpdate("drop table FQIfxTemp"); //$NON-NLS-1$
				stat.close();
				break;
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * Calls the view's stored procedure or macro and returns the chosen result set with the cursor
	 * moved past the rows before page pageNum. A positive result index means the rows arrive
	 * through an OUT parameter; 0 or a negative -k selects result set number k counting from 0, so
	 * -1 picks the second result set.
	 */
	private ResultSet runProcedure(Connection dbConn, DBType dbType, int pageNum, int maxRows) throws SQLException, ParseException {
		ProcedureQuery query = (ProcedureQuery) getView().getMainQuery();
		BasicProcedure proc = GaltaNorDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		ResultSet rs;
		int resultSetType;
		
		// An unknown procedure id fails with META_PROC_NOT_EXISTS.
		if (proc == null)
			throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
		
		// PostgreSQL and Greenplum call the procedure as a function whose first parameter carries
		// the result.
		boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;

		String sql = "";
		
		// Macros use EXEC text, everything else the call escape.
		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
			sql = getExecableSQL(proc, dbType);
		} else {
			sql = getCallableSQL(proc, dbType);
		}
		
		log.debug("Proc:" + sql); //$NON-NLS-1$

		int resultIndex = proc.getResultIndex() * -1;

		// TERADATA_V12 runs through a prepared statement and walks its results: update counts are
		// skipped and result sets counted until the resultIndex-th one; if that is never reached,
		// the last result set seen is used.
		if (dbType == DBType.TERADATA_V12) {
			// Teradata 12 procedure 方式
			PreparedStatement prep = dbConn.prepareStatement(sql);

			runningStat = prep;

			setProcedureParams(query, proc, prep);

			rs = null;

			boolean hasResultSet = prep.execute();

			int rsCount = 0;
			for (; hasResultSet || prep.getUpdateCount() != -1; hasResultSet = prep.getMoreResults()) {
				if (hasResultSet) {
					rs = prep.getResultSet();
					if (rsCount == resultIndex)
						break;
					rsCount++;
				}
			}

			if (rs == null) {
				throw new BOFException(GaltaNorErrorCode.SQL_ERROR).setDetail("\u6ca1\u6709\u7ed3\u679c\u96c6");
			}
			
			int index = 0;
			// Skipping to = rowsPerPage * pageNum rows leaves the cursor before the page's first
			// row; e.g. page 3 at 20 per page skips 60 rows.
			int to = getRowsPerPage() * pageNum;
			
			while ((++ index <= to) && rs.next());

			return rs;
		}

		CallableStatement call = dbConn.prepareCall(sql);
		boolean hasResultSet;
		int rsCount;

		runningStat = call;

		// A positive result index is registered as an OUT parameter of getResultSetType's type at
		// that position; on PostgreSQL and Greenplum parameter 1, the function result, is
		// registered as Types.OTHER.
		if (proc.getResultIndex() > 0) {
			resultSetType = getResultSetType(viewState.getDbType());
			call.registerOutParameter(proc.getResultIndex(), resultSetType);
		} else {
			if (isPgSQL) {
				call.registerOutParameter(1, Types.OTHER);
			}
		}

		setProcedureParams(query, proc, call);

		rs = null;

		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
			rsCount = 0;
			// A macro is run with executeQuery and then moved through getMoreResults until the
			// resultIndex-th result set.
			rs = call.executeQuery();
			if (rsCount != resultIndex) {
				rsCount++;
				while (call.getMoreResults()) {
					rs = call.getResultSet();
					if (rsCount != resultIndex) {
						rsCount++;
					} else
						break;
				}
			}
			int index = 0;
			int to = getRowsPerPage() * pageNum;
		
			while ((++ index <= to) && rs.next());

			return rs;
		}

		hasResultSet = call.execute();
		// On ORACLE the rows come back as the object of the OUT parameter at the result index.
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			if (proc.getResultIndex() > 0) {
				rs = (ResultSet) call.getObject(proc.getResultIndex());
				
				int index = 0;
				int to = getRowsPerPage() * pageNum;
			
				while ((++ index <= to) && rs.next());

				return rs;
			}
		} else if (isPgSQL) {
			rs = (ResultSet) call.getObject(1);
			int index = 0;
			int to = getRowsPerPage() * pageNum;
		
			while ((++ index <= to) && rs.next());
			
			return rs;
		}
		
		rsCount = 0;

		// Walks the results in order: update counts are skipped, result sets counted until
		// resultIndex, and a negative update count with no result set means the results are
		// exhausted, ending in SQL_ERROR.
		escape: do {
			if (hasResultSet) {
				rs = call.getResultSet();
				if (rsCount != resultIndex) {
					rsCount++;
					hasResultSet = call.getMoreResults();
					continue;
				} else {
					int index = 0;
					int to = getRowsPerPage() * pageNum;
				
					while ((++ index <= to) && rs.next());
					
					return rs;
				}
			} else {
				if (call.getUpdateCount() < 0)
					break escape;
				else {
					hasResultSet = call.getMoreResults();
					continue escape;
				}
			}
		} while (true);
		throw new BOFException(GaltaNorErrorCode.SQL_ERROR).setDetail("\u6ca1\u6709\u7ed3\u679c\u96c6");
	}

	/**
	 * Binds the view's parameter values to procedure parameter positions on a CallableStatement.
	 * Each output parameter's value is found by its id, and for each child id every mapped
	 * procedure parameter is set after converting the value to that parameter's type. For
	 * PostgreSQL and Greenplum positions shift by one, since parameter 1 is the function result.
	 */
	private void setProcedureParams(ProcedureQuery query, BasicProcedure proc, CallableStatement call) throws SQLException, ParseException {
		Map<String, BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();

		for (BasicProcedureParam param : proc.getParams()) {
			paramIdToProcParam.put(param.getId(), param);
		}

		// The driver type comes from the procedure's data source, not from the view state.
		DBType dbType = proc.getDataSource().getDriverType();
		boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;

		int paramIndexOffset = isPgSQL ? 1 : 0;
		
		Map<String, ParamValue> paramValues = viewState.getParamValues();
		
		// The date format is shared by the StrValue and DateValue branches. The time and datetime
		// formats here serve only the StrValue branch; the DateValue branch uses its own patterns.
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat datetimeFormat = null;

		for (OutputParameter outputParam : viewState.getOutputParameters()) {
			ParamValue paramValue;
			String value;
			
			paramValue = paramValues.get(outputParam.getId());
			String charset = outputParam.getDataSource().getDbCharset();
			
			for (String paramId : outputParam.getChildren()) {
				
				for (String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)) {
					BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
					int index = param.getIndex() + paramIndexOffset;
					
					if (paramValue instanceof StrValue) {
						value = ((StrValue)paramValue).getValue();
						
						// A value that starts with a single quote is cut from the second character
						// to the last quote: "'abc'" becomes "abc".
						if (value != null && value.length() > 0 && value.charAt(0) == '\'') {
							value = value.substring(1, value.lastIndexOf('\''));
						}
						
						switch (param.getDataType()) {
						case STRING:
							// Strings are re-encoded to the output parameter's data source
							// charset.
							value = StringUtil.changeCharsetTo(value, charset);
							
							call.setString(index, value);
							break;
						// Null or empty text binds SQL NULL of the matching type; other text must
						// parse, e.g. "12" as int 12.
						case INTEGER:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.INTEGER);
							else
								call.setInt(index, Integer.parseInt(value));
							break;
						case DOUBLE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DOUBLE);
							else
								call.setDouble(index, Double.parseDouble(value));
							break;
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								// Each format is created on first use and reused for the rest of
								// the call.
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								}
	
								call.setDate(index, new Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								if (timeFormat == null) {
									timeFormat = new SimpleDateFormat("HH:mm:ss");
								}
	
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null) {
									datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								}
	
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						}
					} else if (paramValue instanceof NumValue) {
						switch (param.getDataType()) {
						case STRING:
							// A number bound to a string parameter uses Double.toString, so 5
							// becomes "5.0"; an integer parameter truncates, so 3.9 becomes 3.
							call.setString(index, Double.toString(((NumValue)paramValue).getNumber()));
							break;
						case INTEGER:
							call.setInt(index, (int) ((NumValue)paramValue).getNumber());
							break;
						case DOUBLE:
							call.setDouble(index, ((NumValue)paramValue).getNumber());
							break;
						}
					} else if (paramValue instanceof DateValue) {
						// DateValue times and datetimes are parsed at minute precision, with HH:mm
						// and yyyy-MM-dd HH:mm.
						value = ((DateValue)paramValue).getValue();
						
						switch (param.getDataType()) {
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								}
	
								call.setDate(index, new Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
	
								call.setTime(index, new Time(shortTimeFormat.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								SimpleDateFormat shortDatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
								call.setTimestamp(index, new Timestamp(shortDatetimeFormat.parse(value).getTime()));
							}
							break;
						}
					} else if (paramValue instanceof MultiValue) {
						// A multi value is bound as its SQL text and only to string parameters;
						// other types raise PARAM_TYPE_ERROR.
						value = SQLPartBuilder.getSQLPart((MultiValue)paramValue).getSqlStr();
						
						switch (param.getDataType()) {
						case STRING:
							call.setString(index, value);
							break;
						default:
							throw new BOFException(GaltaNorErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName() + ":" + param.getDataType());
						}
					} else if (paramValue == null) {
						// A missing value binds NULL with the SQL type matching the parameter's
						// data type, and -1 for any other type.
						int type = -1;
						
						switch (param.getDataType()) {
						case STRING:
							type = Types.VARCHAR;
							break;
						case INTEGER:
							type = Types.INTEGER;
							break;
						case DOUBLE:
							type = Types.DOUBLE;
							break;
						case DATE:
							type = Types.DATE;
							break;
						case TIME:
							type = Types.TIME;
							break;
						case DATETIME:
							type = Types.TIMESTAMP;
							break;
						}
						
						call.setNull(index, type);
					} else {
						// Any other value class raises PARAM_TYPE_ERROR.
						throw new BOFException(GaltaNorErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName());
					}
				}
			}

		}
		
	}
	
	/**
	 * 设置Prepare语句，主要是Teradata 12的情况
	 */
	private void setProcedureParams(ProcedureQuery query, BasicProcedure proc, PreparedStatement call) throws SQLException, ParseException {
		// Same binding for the TERADATA_V12 prepared statement, without a position shift; a
		// missing value binds NULL using the data type's own SQL type.
		Map<String, BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();

		for (BasicProcedureParam param : proc.getParams()) {
			paramIdToProcParam.put(param.getId(), param);
		}

		Map<String, ParamValue> paramValues = viewState.getParamValues();
		
		ParamValue paramValue;
		String value;
		
		// Parse Date/Time/DateTime
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat datetimeFormat = null;

		for (OutputParameter outputParam : viewState.getOutputParameters()) {
			paramValue = paramValues.get(outputParam.getId());
			String charset = outputParam.getDataSource().getDbCharset();
			
			for (String paramId : outputParam.getChildren()) {
				
				for (String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)) {
					BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
					int index = param.getIndex();
					
					if (paramValue instanceof StrValue) {
						value = ((StrValue)paramValue).getValue();
						
						if (value != null && value.length() > 0 && value.charAt(0) == '\'') {
							value = value.substring(1, value.lastIndexOf('\''));
						}
						
						switch (param.getDataType()) {
						case STRING:
							value = StringUtil.changeCharsetTo(value, charset);
							
							call.setString(index, value);
							break;
						case INTEGER:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.INTEGER);
							else
								call.setInt(index, Integer.parseInt(value));
							break;
						case DOUBLE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DOUBLE);
							else
								call.setDouble(index, Double.parseDouble(value));
							break;
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								}
	
								call.setDate(index, new Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								if (timeFormat == null) {
									timeFormat = new SimpleDateFormat("HH:mm:ss");
								}
	
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null) {
									datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								}
	
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						}
					} else if (paramValue instanceof NumValue) {
						switch (param.getDataType()) {
						case STRING:
							call.setString(index, Double.toString(((NumValue)paramValue).getNumber()));
							break;
						case INTEGER:
							call.setInt(index, (int) ((NumValue)paramValue).getNumber());
							break;
						case DOUBLE:
							call.setDouble(index, ((NumValue)paramValue).getNumber());
							break;
						}
					} else if (paramValue instanceof DateValue) {
						value = ((DateValue)paramValue).getValue();
						
						switch (param.getDataType()) {
						case DATE:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.DATE);
							else {
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								}
	
								call.setDate(index, new Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIME);
							else {
								if (timeFormat == null) {
									timeFormat = new SimpleDateFormat("HH:mm");
								}
	
								call.setTime(index, new Time(timeFormat.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if (StringUtil.isNullOrEmpty(value))
								call.setNull(index, Types.TIMESTAMP);
							else {
								if (datetimeFormat == null) {
									datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								}
	
								call.setTimestamp(index, new Timestamp(datetimeFormat.parse(value).getTime()));
							}
							break;
						}
					} else if (paramValue instanceof MultiValue) {
						value = SQLPartBuilder.getSQLPart((MultiValue)paramValue).getSqlStr();
						
						switch (param.getDataType()) {
						case STRING:
							call.setString(index, value);
							break;
						default:
							throw new BOFException(GaltaNorErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName() + ":" + param.getDataType());
						}
					} else if (paramValue == null) {
						call.setNull(index, param.getDataType().getSQLType());
					} else {
						throw new BOFException(GaltaNorErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName());
					}
				}
			}
		}
		
	}
	
	/**
	 * Builds the JDBC call escape: "? =" for PostgreSQL and Greenplum, the schema prefix, the name
	 * after its first dot (ORACLE keeps the full name), and one placeholder per parameter plus one
	 * for a positive result index. E.g. schema s, name db.p, two parameters and result index 3
	 * give "{ call s.p( ?,?,?) }"; with no placeholders it gives "{ call p() }".
	 */
	private String getCallableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff;
		int i;
		
		buff = new StringBuilder();

		buff.append("{ ");
		if (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM) {
			buff.append("? = ");
		}

		buff.append("call "); //$NON-NLS-1$

		if (!StringUtil.isNullOrEmpty(proc.getSchema())) {
			buff.append(proc.getSchema()).append('.');
		}
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			buff.append(proc.getName());
		} else {
			i = proc.getName().indexOf('.');
			if (i < 0)
				buff.append(proc.getName());
			else
				buff.append(proc.getName().substring(i + 1));
		}

		buff.append("( "); //$NON-NLS-1$

		for (i = 0; i < proc.getParams().size(); i++) {
			buff.append("?,"); //$NON-NLS-1$
		}

		if (proc.getResultIndex() > 0) {
			buff.append("?,"); //$NON-NLS-1$
		}

		// Replaces the trailing comma, or the space after "(" when there are no placeholders, with
		// ')'.
		buff.setCharAt(buff.length() - 1, ')');

		buff.append(" }"); //$NON-NLS-1$
		
		return buff.toString();
	}
	
	/**
	 * Builds EXEC text for macros: "{ EXEC p( ?,?)}" with parameters, "{ EXEC p()}" without, and
	 * no parentheses on Teradata; TERADATA_V12 has the braces stripped, giving " EXEC p".
	 */
	private String getExecableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff;
		int i;
		
		buff = new StringBuilder();

		buff.append("{ EXEC "); //$NON-NLS-1$

		if (!StringUtil.isNullOrEmpty(proc.getSchema())) {
			buff.append(proc.getSchema()).append('.');
		}
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			buff.append(proc.getName());
		} else {
			i = proc.getName().indexOf('.');
			if (i < 0)
				buff.append(proc.getName());
			else
				buff.append(proc.getName().substring(i + 1));
		}

		if (proc.getParams().size() > 0) {
			
			buff.append("( "); //$NON-NLS-1$
			
			for (i = 0; i < proc.getParams().size(); i++) {
				buff.append("?,"); //$NON-NLS-1$
			}
	
			if (proc.getResultIndex() > 0) {
				buff.append("?,"); //$NON-NLS-1$
			}
	
			buff.setCharAt(buff.length() - 1, ')');
		} else {
			if (dbType != DBType.TERADATA && dbType != DBType.TERADATA_V12)
				buff.append("()");
		}
		
		buff.append("}"); //$NON-NLS-1$
		
		// Teradata 12需要去掉大括号
		if (dbType == DBType.TERADATA_V12)
			return buff.substring(1, buff.length() - 1);
		
		return buff.toString();
	}

	/**
	 * Type code used only to register the OUT parameter that carries the result set; every
	 * database but ORACLE gets Types.OTHER.
	 */
	private int getResultSetType(DBType dbType) {
		switch (dbType) {
		case ORACLE:
			// Oracle cursor type
			return -10;
		default:
			return Types.OTHER;
		}
	}
	
	/* 
	 * 返回指定页号的结果集
	 */
	private ResultSet runSQL(Connection dbConn, String sql, int pageNum, int maxRows) throws SQLException 
	{
		// Executes the view SQL with paging pushed to the database where possible and returns a
		// cursor just before page pageNum's first row, covering about maxRows rows from offset
		// rowsPerPage * pageNum. MSSQL, ORACLE, MYSQL and Teradata without QUALIFY rewrite the SQL
		// through SQLLimits; DB2 variants bind limit placeholders; the rest cap rows on the
		// statement and skip on the cursor. The statement is kept in runningStat and the time is
		// logged.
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
				// Page 0 binds one placeholder, the row count; later pages bind start and end,
				// e.g. page 2 at 20 per page with maxRows 1000 binds 40 and 1040.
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
			// DB2_400 uses the Hibernate DB2400Dialect limit string with the same bindings.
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
					// Every statement before the last ';' runs as preparation with results
					// discarded; only the last is queried.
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
					// A scrollable cursor capped at offset + maxRows + 1 rows is placed with
					// absolute(offset), so the next call reads row offset + 1; e.g. page 2 at 20
					// per page sits on row 40 and next reads row 41.
					dbPrep.setMaxRows(maxRows +getRowsPerPage() * pageNum + 1);
					dbRs = dbPrep.executeQuery();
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
					// Teradata bounds are 1-based and inclusive: page 2 at 20 per page asks for
					// rows 41 through 40 + maxRows.
					sql = SQLLimits.teradataLimit(sql, getRowsPerPage() * pageNum+1, getRowsPerPage() * pageNum + maxRows);
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					runningStat = dbPrep;
					dbRs = dbPrep.executeQuery();
				} else{
					// SQL that already contains QUALIFY runs unchanged with a row cap, and the
					// cursor skips the offset.
					dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
					dbPrep.setMaxRows(maxRows);
					runningStat = dbPrep;
					dbRs = dbPrep.executeQuery();
					int index = 0,to = getRowsPerPage() * pageNum;
					while(++index<=to && dbRs.next());
				}
				break;
			}
			default:
			{
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				int to = getRowsPerPage() * pageNum, index = 0;
				// This branch recomputes maxRows from MEMDB_MAXROW when the view caches, never
				// below one page.
				if(getView().isEnabledCache()) {
					ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
					maxRows = config==null?1000:Integer.parseInt(config.getValue());
				}
				maxRows = Math.max(maxRows, viewState.getRowsPerPage());
				
				try {
					dbPrep.setMaxRows(to + maxRows);//有些驱动不支持该操作，需要全部捕获
				} catch (SQLException e) {
				}
				
				runningStat = dbPrep;
				dbRs = dbPrep.executeQuery();
				
				while(++index<=to && dbRs.next());
			}
		}
		
		// The logged time includes skipping rows, not only execution.
		long runningTime = System.currentTimeMillis() - startTime;
		if(isWriteSQLExecuteLog){
			writeSQLExecuteLog(runningTime, sql);
		}
		return dbRs;
	}
	
	// 以前台的结果集形式返回
	private ResultSet runRawSQL(Connection dbConn, String sql, int pageNum) throws SQLException {
		// Runs raw SQL unchanged, caps rows on the statement and skips rowsPerPage * pageNum rows
		// on the cursor. The window size comes from MEMDB_MAXROW, default 1000, but never less
		// than one page.
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;

		dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
		runningStat = dbPrep;
		int to = getRowsPerPage() * pageNum;
		// A negative product means rowsPerPage * pageNum overflowed; it is treated as
		// Integer.MAX_VALUE.
		if(to<0) to = Integer.MAX_VALUE;
		ISystemConfig config = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.MEMDB_MAXROW.name());
		int maxRows = config==null?1000:Integer.parseInt(config.getValue());
		maxRows = Math.max(maxRows, viewState.getRowsPerPage());
		// 防止 to + maxRows 溢出
		if(Integer.MAX_VALUE - to < maxRows) to = Integer.MAX_VALUE - maxRows;

		// 需要全部捕获，有些驱动不支持该操作
		try {
			// The cap is to + maxRows after clamping; e.g. to = Integer.MAX_VALUE with maxRows
			// 1000 lowers to to Integer.MAX_VALUE - 1000, so the sum is exactly Integer.MAX_VALUE.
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
		
		// b is false when the source ran out before the page start; for DB2 types the query is
		// re-run and advanced only over the index - 1 rows that exist, leaving the cursor on the
		// last row, e.g. 30 rows with an offset of 40 re-runs and skips 30.
		if(!b){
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
	 * Runs each non-empty statement in order on one Statement, logging it and discarding any
	 * result set; the first failure stops the rest and propagates, and the Statement is closed
	 * either way.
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

    /**
     * Serves page pageNum from the memory table, loading a new window first when needed. One
     * HSQLDB query selects the page's rows plus one flag column per view warning; data columns are
     * converted by report field type with transform rules or formats, warning rows are marked on
     * the result, then Calculator handles non-SQL calculated fields and subtotals add the
     * grand-total row. ISimpleData Java queries return their in-memory page instead.
     */
    @Override
    protected GridData getGridDataInternal(int pageNum) {
        // The grand total is recomputed on every page request; a SQLException is printed and
        // leaves it empty.
        if (totalCell != null && totalCell.size() > 0) {
            totalCell.clear();
        }

        try {
            if (viewState.getSubtotal() != null) {
                if (viewState.getSubtotal().isAllTotal()) {
                    totalCell = getAggregateData();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Cleared first; it is set again only when ensureGridDataInMemDB reloads through an
        // ISimpleData Java query.
        javaQuerySimpleGridData = null;
        ensureGridDataInMemDB(pageNum);
        if (javaQuerySimpleGridData != null) {
            return javaQuerySimpleGridData;
        }
        GridData result = new GridData();
        result.setHeaders(viewState.getOutputFields());
        result.setOrderBys(viewState.getOrderBys());

        // Offset inside the current window: e.g. a window starting at page 2 with 20 rows per page
        // reads page 5 from row 60.
        int from = getRowsPerPage() * (pageNum - startPage);

        final StringBuilder sql = new StringBuilder();
        sql.append("select ").append("limit ");
        sql.append(from).append(' ').append(getRowsPerPage()).append(' ');

        boolean isProcView = getView().isProcedureView();
        final boolean isRaw = getView().getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW;
        boolean useCalculator = false;
        // Procedure columns are named by the last segment of the field id and aliased F{i}.
        if (isProcView) {
            for (int i = 0; i < viewState.getOutputFields().size(); i++) {
                ReportField field = viewState.getOutputFields().get(i);
                String colName = field.getId().substring(field.getId().lastIndexOf('.') + 1);
                sql.append(colName).append(" as F").append(i).append(',');
            }
        } else if (getView().getMainQuery().getQueryType() == QueryType.JAVA) {
            for (int i = 0; i < viewState.getOutputFields().size(); i++) {
                ReportField field = viewState.getOutputFields().get(i);
                // Java columns follow initDataTable(fields)'s JAVA{i}_ naming; a field whose
                // referenced name is null selects the constant 'Deleted'.
                String colName = field.getBusinessViewField().getReferencedField().getName();
                if (colName == null) {
                    sql.append("'Deleted',");
                    continue;
                }
                colName = "JAVA" + i + "_" + colName.replaceAll("[^a-zA-Z0-9]", "");
                sql.append(colName).append(" as ").append(field.getTempId()).append(',');
            }
        } else if (isRaw) {
            // Raw SQL views select every column.
            sql.append(" * ");

        } else {
            for (ReportField field : viewState.getOutputFields()) {
                AbstractFieldBO innerField = field.getBusinessViewField().getReferencedField();
                // useCalculator turns true once any output field refers to a calculated field or
                // attribute that is not built into SQL, and then stays true.
                if (!useCalculator) {
                    if (innerField instanceof BusinessViewCalcFieldBO) {
                        useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
                    } else if (innerField instanceof CalcFieldBO) {
                        useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
                    } else if (innerField instanceof BusinessAttributeBO) {
                        useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
                    }
                }
                sql.append(field.getTempId()).append(',');
            }
        }

        List<WarningBO> warns = getView().getWarnings();

        List<IExpressionItem> expressionItems = new ArrayList<IExpressionItem>();
        for (int i = 0; i < warns.size(); i++) {
            WarningBO warn = warns.get(i);
            expressionItems.addAll(warn.getWarningExpr());
        }
        // A warning parameter used more than once gets distinct output parameter ids under this
        // view id: for parameter P.x the first use gets x, the next x0, then x1. Combined
        // parameters are left alone.
        final Map<String, Integer> params = new LinkedHashMap<String, Integer>(); //参数ID -> 已出现次数
        final String refid = getView().getId();   // 用于生成预警输出参数ID

        for (IExpressionItem paramItem : expressionItems) {
            if (paramItem instanceof InnerParamProxy) {
                InnerParamProxy temp = (InnerParamProxy) paramItem;
                final String id = temp.getParamId();  // 获取参数ID
                final String paramname = id.substring(id.lastIndexOf(".") + 1); //参数ID最后一段作为参数名
                Parameter tmpParam = MetaDataRuntimeContext.getInstance().searchParameter(id); // 获得当前参数

                if (tmpParam != null && !tmpParam.checkCombinPara()) {
                    if (params.containsKey(id)) {
                        int number = params.get(id);
                        temp.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid, paramname + number));
                        number++;
                        params.put(id, number);
                    } else {
                        temp.setOutputParamID(OutputParameter.makeWarningOutputParamID(refid, paramname));
                        params.put(id, 0);
                    }
                }
            }
        }


        for (int i = 0; i < warns.size(); i++) {

            WarningBO warn = warns.get(i);
            // Each warning adds a column "(condition) as A<warning id>".
            sql.append('(');
            List<IExpressionItem> items = warn.getWarningExpr();
            int len = sql.length();
            try {
                buildWarningSQL(sql, isProcView, getView().getMainQuery().getQueryType() == QueryType.JAVA, warn, items);
            } catch (BOFException e) {
                // A warning that references a field missing from the output becomes " 1 <> 1 " and
                // is logged, so its column exists but never flags a row; other errors propagate.
                if (e.getErrorCode() != GaltaNorErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL) {
                    throw e;
                }
                sql.setLength(len);
                sql.append(" 1 <> 1 ");

                log.warn(e.toString());
            }
            sql.append(") as A").append(warn.getId()).append(',');

        }
        // Drops the trailing comma, and after the from clause the trailing space.
        sql.setLength(sql.length() - 1);
        sql.append(" from ").append(dataTableId).append(' ');
        sql.setLength(sql.length() - 1);

        Connection memConn = getCurrentConnection();
        PreparedStatement memStat = null;
        ResultSet memRs = null;
        try {
            memStat = JdbcUtil.prepareStatement(memConn, sql.toString());
            runningStat = memStat;
            memRs = memStat.executeQuery();
            ResultSetMetaData meta = memRs.getMetaData();
            List<List<CellData>> data = new ArrayList<List<CellData>>();
            DataFormatBO format = new DataFormatBO();  // 构建格式化转换对象
            TransformRuleBO ruleBO = new TransformRuleBO();  //构建转换规则对象
            String ruleId = null;  // 规则ID
            ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];
            String[] formats = new String[dataTypes.length];

            for (int i = 0; i < dataTypes.length; i++) {
                dataTypes[i] = viewState.getOutputFields().get(i).getDataType();
                formats[i] = viewState.getOutputFields().get(i).getDataFormat();
            }
            SimpleDateFormat dateFormat = null;
            while (memRs.next()) {
                List<CellData> row = new ArrayList<CellData>(viewState.getOutputFields().size());
                data.add(row);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String colName = meta.getColumnLabel(i);
                    if (StringUtil.isNullOrEmpty(colName)) {
                        colName = meta.getColumnName(i);
                    }
                    // 以 A 开头的列是预警结果
                    if (!isRaw && !StringUtil.isNullOrEmpty(colName) && colName.charAt(0) == 'A') {

                        // Columns whose label starts with A, except on raw SQL views, are warning
                        // flags: a positive number or true marks the current row with the warning
                        // id after the A, and no cell is added. This relies on no data column
                        // label starting with A.
                        switch (meta.getColumnType(i)) {
                            case Types.INTEGER:
                            case Types.TINYINT:
                            case Types.SMALLINT:
                                if (memRs.getInt(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.BIGINT:
                                if (memRs.getDouble(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.NUMERIC:
                            case Types.DOUBLE:
                            case Types.DECIMAL:
                            case Types.FLOAT:
                                if (memRs.getDouble(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.BOOLEAN:
                                if (memRs.getBoolean(i)) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                            case Types.REAL:
                                if (memRs.getFloat(i) > 0) {
                                    result.setWarning(data.size() - 1, meta.getColumnName(i).substring(1));
                                }
                                break;
                        }
                        continue;
                    }
                    CellData cell = new CellData();
                    // Field index i - 1 stays aligned because every warning column comes after all
                    // data columns.
                    ValueType dataType = dataTypes[i - 1];
                    cell.setType(dataType);

                    switch (dataType) {
                        case INTEGER:

                            switch (meta.getColumnType(i)) {
                                case Types.VARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                    try {
                                        String str = memRs.getString(i);
                                        if (str != null) {
                                            cell.setIntValue(Integer.parseInt(memRs.getString(i)));
                                        }
                                    } catch (NumberFormatException ex) {
                                        throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + viewState.getOutputFields().get(i - 1).getAlias() + "' 从字符串型转换成整型");
                                    }
                                    break;
                                default:
                                    cell.setIntValue(memRs.getInt(i));
                                    break;
                            }

                            if (!memRs.wasNull()) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        case DOUBLE:

                            switch (meta.getColumnType(i)) {
                                case Types.VARCHAR:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                    try {
                                        String str = memRs.getString(i);
                                        if (str != null) {
                                            cell.setDoubleValue(Double.parseDouble(memRs.getString(i)));
                                        }
                                    } catch (NumberFormatException ex) {
                                        throw new BOFException(GaltaNorErrorCode.SQL_TYPE_ERROR).setDetail("把 '" + viewState.getOutputFields().get(i - 1).getAlias() + "' 从字符串型转换成整型");
                                    }
                                    break;
                                case Types.FLOAT:
                                case Types.REAL:
                                    //set double value（float）
                                    float floatValue = memRs.getFloat(i);
                                    double doubleValue = Double.valueOf(Float.toString(floatValue));
                                    cell.setDoubleValue(doubleValue);
                                    break;
                                default:
                                    cell.setDoubleValue(memRs.getDouble(i));
                                    break;
                            }

                            if (!memRs.wasNull()) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), formats[i - 1]));

                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        case STRING:

                            // A string field held in a numeric column is rendered with Integer,
                            // Double or Float toString, e.g. 7 as "7" and 2.5 as "2.5".
                            switch (meta.getColumnType(i)) {
                                case Types.SMALLINT:
                                case Types.TINYINT:
                                case Types.INTEGER:
                                case Types.BIT:
                                    int intValue = memRs.getInt(i);
                                    if (memRs.wasNull()) {
                                        cell.setStringValue(null);
                                    } else {
                                        cell.setStringValue(Integer.toString(intValue));
                                    }
                                    break;
                                case Types.DECIMAL:
                                case Types.NUMERIC:
                                case Types.FLOAT:
                                case Types.DOUBLE:
                                case Types.BIGINT:
                                    double doubleValue = memRs.getDouble(i);
                                    if (memRs.wasNull()) {
                                        cell.setStringValue(null);
                                    } else {
                                        cell.setStringValue(Double.toString(doubleValue));
                                    }
                                    break;
                                case Types.REAL:
                                    float floatValue = memRs.getFloat(i);
                                    if (memRs.wasNull()) {
                                        cell.setStringValue(null);
                                    } else {
                                        cell.setStringValue(Float.toString(floatValue));
                                    }
                                    break;
                                default:
                                    cell.setStringValue(memRs.getString(i));
                                    break;
                            }


                            if (memRs.wasNull()) {
                                cell.setNull(true);
                            }


                            // 获取转换规则ID
                            ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();
                            if (ruleBO.hasTransformRule(ruleId)) {
                                cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId));
                            } else {
                                //把原始数据按format转换成格式化数据
                                cell.setDisplayValue(format.formatString(cell.getStringValue(), formats[i - 1]));
                            }
                            break;

                        case DATE:


                            // A date held in an INTEGER or DOUBLE column is read as an int whose
                            // digits are parsed with the pattern yyyyMMdd; an unparsable number
                            // raises DATE_FORMAT_ERROR.
                            if (meta.getColumnType(i) == Types.INTEGER || meta.getColumnType(i) == Types.DOUBLE) {
                                if (dateFormat == null) {
                                    dateFormat = new SimpleDateFormat("yyyyMMdd");
                                }
                                try {

                                    cell.setDateValue(ValueType.DATE, dateFormat.parse(Integer.toString(memRs.getInt(i))));

                                } catch (ParseException e) {
                                    throw new BOFException(GaltaNorErrorCode.DATE_FORMAT_ERROR, e);
                                }
                            } else {
                                cell.setDateValue(ValueType.DATE, memRs.getDate(i));
                            }

                            if (cell.getDateValue() != null) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();

                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatDate(cell.getDateValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }

                            break;
                        case TIME:


                            cell.setDateValue(ValueType.TIME, memRs.getTime(i));
                            if (cell.getDateValue() != null) {

                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();

                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatTime(cell.getDateValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        case DATETIME:

                            cell.setDateValue(ValueType.DATETIME, memRs.getTimestamp(i));
                            if (cell.getDateValue() != null) {
                                // 获取转换规则ID
                                ruleId = viewState.getOutputFields().get(i - 1).getTransformRule();

                                if (ruleBO.hasTransformRule(ruleId)) {
                                    cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId));
                                } else {
                                    //把原始数据按format转换成格式化数据
                                    cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formats[i - 1]));
                                }
                            } else {
                                cell.setNull(true);
                            }
                            break;
                        default:
                            cell.setStringValue("");
                            cell.setDisplayValue("<" + viewState.getOutputFields().get(i - 1).getDataType().name() + ">");
                    }
                    row.add(cell);
                }
            }
            result.setData(data);
            // The total is the count from the last window load, possibly Integer.MAX_VALUE.
            result.setTotalRowsCount(currentTotalRowsCount);

            if (useCalculator) {
                new Calculator().calculate(this, pageNum, result);
            }

            // Subtotals are computed within this page only, followed by the grand-total row from
            // totalCell.
            if (viewState.getSubtotal() != null && result.getData() != null && result.getData().size() > 0) {
                SubtotalCalculator calculator = new SubtotalCalculator(format, ruleBO, viewState.getSubtotal(), result);
                calculator.calculate();
                calculator.insertTotalAll(totalCell);
            }


            return result;
        } catch (SQLException e) {
            throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql.toString());
        } finally {
            closeDBObject(memRs, memStat, null);
        }
    }

    /**
     * Appends a warning condition's SQL for the memory table, recursing into optional areas. Field
     * references become memory column names under the same scheme as getGridDataInternal's select
     * list: procedure field id segment, JAVA{index}_ name or temp id. A null item or a field
     * missing from the output raises BUSINESSVIEW_WARN_REF_FIELD_NULL.
     */
    private void buildWarningSQL(StringBuilder sql, boolean isProcView, boolean isJavaView, WarningBO warn, List<IExpressionItem> items) {
        for (IExpressionItem item : items) {
            if (item == null) {
                throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL).setDetail(warn.getName());
            }
            if (item instanceof BusinessViewOutputFieldBO) {
                BusinessViewOutputFieldBO field = (BusinessViewOutputFieldBO) item;
                String fieldId = field.getId();
                int index = -1;
                // If a field id occurs more than once among the output fields, the last matching
                // position is used.
                if (viewState.getOutputFields() != null && fieldId != null) {
                    for (int i = 0; i < viewState.getOutputFields().size(); i++) {
                        ReportField f = viewState.getOutputFields().get(i);
                        if (fieldId.equals(f.getId())) {
                            index = i;
                        }
                    }
                }

                if (index >= 0) {
                    if (isProcView) {
                        sql.append(fieldId.substring(fieldId.lastIndexOf('.') + 1));
                    } else if (isJavaView) {
                        String colName = field.getReferencedField().getName();
                        colName = "JAVA" + index + "_" + colName.replaceAll("[^a-zA-Z0-9]", "");
                        sql.append(colName);
                    } else {
                        sql.append(SessionUUIDGenerator.buildFieldTempID(fieldId));
                    }
                } else {
                    throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL).setDetail(fieldId);
                }
            } else if (item instanceof InnerParamProxy) {
                // 设置参数值
                SQLBuilder.setParametersValue((InnerParamProxy) item, viewState);
                // Parameter values are set on the item before its SQL text is read.
                sql.append(item.getSQLPart().getSqlStr());
            } else if (item instanceof ParamIgnoreAreaItem) {
                SQLBuilder.setParametersValue((ParamIgnoreAreaItem) item, viewState);
                ParamIgnoreAreaItem ignore = (ParamIgnoreAreaItem) item;
                int len = sql.length();
                try {
                    // If a parameter inside an optional area has no value, EXPR_PARAME_NULL_VALUE,
                    // the area's partial SQL is replaced by " 1 = 1 " so it does not restrict the
                    // condition.
                    buildWarningSQL(sql, isProcView, isJavaView, warn, ignore.getExpression().getExpressionItems());
                } catch (BOFException e) {
                    if (e.getErrorCode() == GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE) {
                        sql.setLength(len);
                        sql.append(" 1 = 1 ");
                    } else {
                        throw e;
                    }
                }
            } else {
                sql.append(item.getSQLPart().getSqlStr());
            }
        }
    }

    /**
     * Reloads only when pageNum lies outside [startPage, endPage); e.g. with pages 0 to 49 held,
     * page 49 is served from memory and page 50 loads a new window starting at page 50.
     */
    private void ensureGridDataInMemDB(int pageNum) {
        if (pageNum >= startPage && pageNum < endPage) {
            return;
        }

        currentTotalRowsCount = executeInDatabase(pageNum);
    }

    /**
     * Each call opens a new in-memory HSQLDB database under a generated name; with shutdown=true
     * it shuts down when its last connection closes, so closing memConnection discards the cached
     * table. A missing driver or failed connection raises CONNECTION_POOL_NOT_INITIAL.
     */
    protected Connection createConnection() {
        try {
            Class.forName("org.hsqldb.jdbcDriver");
            Properties prop = new Properties();
            prop.setProperty("shutdown", "true");
            String id = UUIDGenerator.generate();
            return DriverManager.getConnection("jdbc:hsqldb:mem:" + id, prop);
        } catch (ClassNotFoundException e) {
            throw new BOFException(GaltaNorErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        } catch (SQLException e) {
            throw new BOFException(GaltaNorErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        }
    }

    /**
     * Memory table columns from the procedure's declared fields, used for INFORMIX procedures; a
     * table of the same name is dropped first, and strings or unknown types become varchar(2048).
     */
    private void initDataTable() throws SQLException {
        Connection conn = getCurrentConnection();
        Statement stat = conn.createStatement();
        stat.executeUpdate("drop table if exists " + dataTableId);
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        ProcedureQuery procQuery = (ProcedureQuery) getView().getMainQuery();
        BasicProcedure proc = GaltaNorDAOFactory.getBasicProcedureDAO().load(procQuery.getProcedureId());
        for (BasicProcedureField field : proc.getFields()) {
            sql.append(field.getName());
            switch (field.getDataType()) {
                case INTEGER:
                    sql.append(" integer,");
                    break;
                case DOUBLE:
                    sql.append(" double,");
                    break;
                case STRING:
                    sql.append(" varchar(2048),");
                    break;
                case DATE:
                    sql.append(" date,");
                    break;
                case TIME:
                    sql.append(" time,");
                    break;
                case DATETIME:
                    sql.append(" timestamp,");
                    break;
                default:
                    sql.append(" varchar(2048),");
                    break;
            }
        }
        sql.setCharAt(sql.length() - 1, ')');
        traceLog.debug("initDataTable:" + sql.toString());
        stat.executeUpdate("create table " + dataTableId + sql.toString());
        stat.close();
    }

	    /**
	     * Memory table columns from result metadata. Procedure views use column names, others
	     * labels with the name as fallback; raw SQL names are cut to letters and digits and
	     * wrapped as RAW_{name}_{position}, e.g. "unit price" in column 3 becomes RAW_unitprice_3.
	     * Types mirror executeInDatabase's insert bindings: BIGINT as double, ORACLE DATE as
	     * timestamp, anything unknown as varchar(2048).
	     */
	    protected void initDataTable(ResultSetMetaData meta) throws SQLException {
			Connection conn = getCurrentConnection();
			Statement stat = conn.createStatement();
			stat.executeUpdate("drop table if exists " + dataTableId);
			StringBuilder sql = new StringBuilder();
			sql.append('(');
			boolean isProc=getView().getMainQuery().getQueryType()==QueryType.PROC;
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String columnName = isProc? meta.getColumnName(i):meta.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(columnName)){
					columnName = meta.getColumnName(i);
				}
				CatalogElementType queryType=getView().getQueryType();
				if(queryType==CatalogElementType.RAWSQL_BUSINESS_VIEW) {
					columnName = columnName.replaceAll("[^a-zA-Z0-9]", "");
					columnName="RAW_"+columnName+"_"+i;
        		}
				sql.append(columnName);
				switch (meta.getColumnType(i)) {
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					sql.append(" varchar(2048),");
					break;
				case Types.SMALLINT:
				case Types.TINYINT:
				case Types.INTEGER:
					sql.append(" integer,");
					break;
				case Types.BIGINT:
					sql.append(" double,");
					break;
				case Types.REAL:
					sql.append(" float,");
					break;
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.NUMERIC:
					sql.append(" double,");
					break;
				case Types.DATE:
					if (getBusinessViewState().getDbType()==DBType.ORACLE)
						sql.append(" timestamp,");
					else
						sql.append(" date,");
					break;
				case Types.TIME:
					sql.append(" time,");
					break;
				case Types.TIMESTAMP:
					sql.append(" timestamp,");
					break;
				default:
					sql.append(" varchar(2048),");
					break;
				}
			}
			sql.setCharAt(sql.length() - 1, ')');
			traceLog.trace("initDataTable:"+sql.toString());
			stat.executeUpdate("create table " + dataTableId+sql.toString());			
			stat.close();
		}
	    
	    /**
	     * Memory table columns for a Java query, named JAVA{i}_{letters and digits of the view
	     * field name} and skipping fields without a view field. i is the position in the full
	     * field list, so names match getGridDataInternal and buildWarningSQL.
	     */
	    protected void initDataTable(List<ReportField> fields) throws SQLException {
			Connection conn = getCurrentConnection();
			Statement stat = conn.createStatement();
			stat.executeUpdate("drop table if exists " + dataTableId);
			StringBuilder sql = new StringBuilder();
			sql.append('(');
			for (int i = 0; i < fields.size(); i++){
				ReportField field=fields.get(i);
				if(field.getBusinessViewField()!=null){
					String columnName = field.getBusinessViewField().getName();
					if (StringUtil.isNullOrEmpty(columnName)) {
						columnName = field.getBusinessViewField().getName();
		            }
					columnName="JAVA"+i+"_"+columnName.replaceAll("[^a-zA-Z0-9]", "");
					sql.append(columnName);
					switch (field.getDataType()) {
					case INTEGER:
						sql.append(" integer,");
						break;
					case DOUBLE:
						sql.append(" double,");
						break;
					case STRING:
						sql.append(" varchar(2048),");
						break;
					case DATE:
						sql.append(" date,");
						break;
					case TIME:
						sql.append(" time,");
						break;
					case DATETIME:
						sql.append(" timestamp,");
						break;
					default:
						sql.append(" varchar(2048),");
						break;
					}
				}
			}
			sql.setCharAt(sql.length() - 1, ')');
			traceLog.trace("initDataTable:"+sql.toString());
			stat.executeUpdate("create table " + dataTableId+sql.toString());			
			stat.close();
		}
	    
	    
	  	/**
	  	 * One lazily created memory connection per store, shared by every memory-table read and
	  	 * write until close sets it back to null.
	  	 */
	  	private Connection	memConnection=null;
	  	protected Connection getCurrentConnection(){
	  		if(memConnection==null){
	  			memConnection=createConnection();
	  		}
	  		return memConnection;
	  	}

	  	/**
	  	 * Batch size for executeInDatabase's inserts; both loaders use one executeUpdate per row
	  	 * instead when it is 0 or less.
	  	 */
	  	public int getBatchSize(){
	  		return 25;
	  	}	  	
	  	

	    /**
	     * Returns up to maxLength distinct values of one output field, plus a trailing "更多……"
	     * marker when more exist; maxLength below 1 means no limit. One extra value is fetched:
	     * e.g. maxLength 10 fetches up to 11, and when 11 come back the 11th is relabelled as the
	     * marker. The source is queried when tooMuchRows is set or a simple filter applies in the
	     * database, otherwise the memory table.
	     */
	    @Override
	    public List<CellData> getDistinctValue(String reportFieldId, int maxLength){	    	
			List<CellData> values = null;			
			// Integer.MAX_VALUE - 1 keeps dataLength from overflowing.
			if(maxLength<1)
				maxLength=Integer.MAX_VALUE-1;
			int dataLength=maxLength+1;//多取一行，用于返回“更多……”
			hasFilterWhenExeInDB=viewState.getSimpleFilter()!=null&&viewState.getSimpleFilter().getExpression(viewState.getDbType())!=null;
			if (tooMuchRows || hasFilterWhenExeInDB){
				values=getDistinctValueInDatabase(reportFieldId, dataLength);
			}else{
				Connection memConn = getCurrentConnection();
				Statement memStat = null;
				ResultSet memRs = null;
				boolean useCalculator=false;
				int index=-1;
				// Finds the field's output position; if the id matches nothing, index stays -1.
				for(int i=0;i<viewState.getOutputFields().size();i++){
					if(viewState.getOutputFields().get(i).getId().equals(reportFieldId)){
						index=i;
						AbstractFieldBO innerField=viewState.getOutputFields().get(i).getBusinessViewField().getReferencedField();
						if(!useCalculator){
							if(innerField instanceof BusinessViewCalcFieldBO){
								useCalculator=!((BusinessViewCalcFieldBO)innerField).isBuildSql();
							}else if(innerField instanceof CalcFieldBO){
								useCalculator=!((CalcFieldBO)innerField).getIsBuildSql();
							}else if(innerField instanceof BusinessAttributeBO){
								useCalculator=!((BusinessAttributeBO)innerField).getIsBuildSql();
							}
						}
						break;
					}
				}
				try {
					StringBuilder sql = new StringBuilder();
					// e.g. "select limit 0 11 distinct <temp id> from T…".
					sql.append("select limit 0 ").append(dataLength).append(" distinct ");
					sql.append(SessionUUIDGenerator.buildFieldTempID(reportFieldId));
					sql.append(" from ").append(dataTableId);
					memStat = memConn.createStatement();
					values = new ArrayList<CellData>();
					runningStat=memStat;
					memRs = memStat.executeQuery(sql.toString());
					ValueType dataType = viewState.getOutputFields().get(index).getDataType();
					TransformRuleBO ruleBO = new TransformRuleBO();
					DataFormatBO format=new DataFormatBO();
					String ruleId = null;
					while (memRs.next()) {
						CellData data = new CellData();
						switch (dataType) {
							case INTEGER:
								data.setIntValue(memRs.getInt(1));
								if (!memRs.wasNull()) {
									ruleId = viewState.getOutputFields().get(index).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										data.setDisplayValue(ruleBO.transformInteger(data.getIntValue(), ruleId));
									else
										data.setDisplayValue(format.formatInteger(data.getIntValue(), viewState.getOutputFields().get(index).getDataFormat()));
								} else {
									data.setNull(true);
								}
								break;
							case DOUBLE:
								data.setDoubleValue(memRs.getDouble(1));
								if (!memRs.wasNull()) {
									ruleId = viewState.getOutputFields().get(index).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										data.setDisplayValue(ruleBO.transformDouble(data.getDoubleValue(), ruleId));
									else
										data.setDisplayValue(format.formatDouble(data.getDoubleValue(), viewState.getOutputFields().get(index).getDataFormat()));
								} else {
									data.setNull(true);
								}
								break;
							case STRING:
								data.setStringValue(memRs.getString(1));
								if (memRs.wasNull()) {
									data.setNull(true);
								}
								ruleId = viewState.getOutputFields().get(index).getTransformRule();
								if (ruleBO.hasTransformRule(ruleId))
									data.setDisplayValue(ruleBO.transformString(data.getStringValue(), ruleId));
								else
									data.setDisplayValue(format.formatString(data.getStringValue(), viewState.getOutputFields().get(index).getDataFormat())); 
								break;
							case DATE:
								data.setDateValue(ValueType.DATE , memRs.getDate(1));
								if (data.getDateValue() != null) {
									ruleId = viewState.getOutputFields().get(index).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										data.setDisplayValue(ruleBO.transformDate(data.getDateValue(), ruleId));
									else
										data.setDisplayValue(format.formatDate(data.getDateValue(), viewState.getOutputFields().get(index).getDataFormat()));
								} else {
									data.setNull(true);
								}
								break;
							case TIME:
								data.setDateValue(ValueType.TIME, memRs.getTime(1));
								if (data.getDateValue() != null) {
									ruleId = viewState.getOutputFields().get(index).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										data.setDisplayValue(ruleBO.transformTime(data.getDateValue(), ruleId));
									else
										data.setDisplayValue(format.formatTime(data.getDateValue(), viewState.getOutputFields().get(index).getDataFormat()));
								} else
									data.setNull(true);
								break;
							case DATETIME:
								data.setDateValue(ValueType.DATETIME, memRs.getTimestamp(1));
								if (data.getDateValue() != null) {
									ruleId = viewState.getOutputFields().get(index).getTransformRule();
									if (ruleBO.hasTransformRule(ruleId))
										data.setDisplayValue(ruleBO.transformTimestamp(data.getDateValue(), ruleId));
									else
										data.setDisplayValue(format.formatTimestamp(data.getDateValue(), viewState.getOutputFields().get(index).getDataFormat()));
								} else
									data.setNull(true);
								break;
							default:
								data.setStringValue("");
								data.setDisplayValue("");
								break;
						}
						// When the field needs Calculator, rows are read but none are kept, so the
						// list stays empty.
						if (!useCalculator)
						values.add(data);
					}
				} catch(SQLException e){
		    		throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
				} finally {
					closeDBObject(memRs, memStat, null);
				}
			}	
	    	// Only the element at position maxLength becomes the marker.
	    	if (values!=null && values.size() > maxLength) {
	    		values.get(maxLength).setStringValue("更多……");
	    		values.get(maxLength).setDisplayValue("更多……");
	    	}
			return values;
		}
	    
	    /**
		 * 
		 * @param reportFieldId
		 * @param maxRow always > 0
		 */
		private List<CellData> getDistinctValueInDatabase(String reportFieldId, int maxRow) {
			// Runs the view SQL at the source with this field set as viewState's distinct field
			// and reads at most maxRow values of it. The field's own automatic filter condition is
			// disabled while the SQL is built and re-enabled in finally, and the distinct field is
			// cleared in finally too.
			Map<String,AggregateMethod> map=new HashMap<String, AggregateMethod>();
			map.put(reportFieldId, null);
			List<ReportField> fields=viewState.getOutputFields();
			for(ReportField f:fields){
				if(f.getId().equals(reportFieldId)){viewState.setDistinctField(f);break;}
			}
			String sql = null;
			Connection dbConn = null;
			Statement dbStat = null;
			ResultSet dbRs = null;
			Expression expr=null;
			try {
				expr = getView().getTableExpression();
				SQLBuilder.setParametersValue(expr, viewState);
				dbConn= ConnectionPool.getInstance().getConnection(getView().getDataSourceID());
				String charset = getView().getDataSource().getDbCharset();
				if (dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != 0) {
					dbConn.setAutoCommit(false);
				}
				if (expr.isMutilSql() && expr.getOutputSql() > 0){
					String prepareSQL = expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
					runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
				}				
				if (viewState.getSimpleFilter() != null)
					viewState.getSimpleFilter().disabledAutoCondition(reportFieldId);
				try {
					if (expr.isMutilSql()){
						sql = SQLBuilder.getSQL((Expression) expr.getExpressionItems().get(expr.getOutputSql()), viewState);
					}else{
						sql = SQLBuilder.getSQL(expr, viewState);
					}
				} finally {
					if (viewState.getSimpleFilter() != null)
						viewState.getSimpleFilter().enabledAutoCondition();
				}
				// INFORMIX SQL is split on ';' with every part but the last executed first, as in
				// getAggregateData.
				if (viewState.getDbType() != DBType.INFORMIX){
					dbStat = dbConn.createStatement();
					runningStat=dbStat;
					dbRs = dbStat.executeQuery(sql);
				}else{
					PreparedStatement dbPrep = null;
					List<String> sqlParts = StringUtil.split(sql, ";");
					int len = sqlParts.size() - 1;
					for (int i = 0; i < len; i++){
						dbPrep = JdbcUtil.prepareStatement(dbConn,sqlParts.get(i));
						boolean hasRs = dbPrep.execute();
						if (hasRs){
							ResultSet tmpRs = dbPrep.getResultSet();
							tmpRs.close();
						}
						dbPrep.close();
					}
					dbPrep = JdbcUtil.prepareStatement(dbConn,sqlParts.get(sqlParts.size() - 1));
					runningStat=dbPrep;
					dbRs = dbPrep.executeQuery();
				}
				List<ReportField> tmpFields = new ArrayList<ReportField>();				
				tmpFields.add(viewState.getDistinctField());
				// The single distinct field drives the conversion, and each row's first cell
				// becomes one value.
				GridData data = GridDataUtil.resultSetToGridData(dbRs, tmpFields, charset, maxRow);
				List<CellData>result=new ArrayList<CellData>();
				for(int i=0;i<data.getData().size();i++){
					result.add(data.get(i, 0));
				}	
				return result;
			}catch(BOFException e){
				throw e;
			} catch (Exception e) {
				throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
			} finally {
				closeDBObject(dbRs, dbStat, null);
				if (expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1){
					String prepareSQL = expr.getExpressionItems().get(expr.getOutputSql() + 1).getSQLPart().getSqlStr();
					try {
						runPrepareSQL(dbConn, prepareSQL.split(SqlText.STATEMENT_END));
					} catch (SQLException e1) {
						log.warn("Run Clean Up fail.", e1);
					}
				}
				// Same cleanup order as the other source readers: post-output statements and temp
				// tables run before the connection closes.
				cleanup(dbConn);
				closeDBObject(null, null, dbConn);
				viewState.setDistinctField(null);
			}
		}
		
	    
		/**
		 * Closes the streaming list, drops the memory table, then closes and forgets the memory
		 * connection and unregisters the store. A SQLException while dropping is logged; the
		 * connection is still closed and the registry entry removed.
		 */
		@Override
		public void close() {
			try {
				if(gridDataList!=null){
					gridDataList.close();
				}
				Connection conn = getCurrentConnection();
				Statement stat = conn.createStatement();
				stat.executeUpdate("drop table if exists " + dataTableId);
				stat.close();
			} catch (SQLException e) {
				log.error("Close SQLResultStore Fail.", e);
			}finally{
				closeDBObject(null, null, memConnection);
				memConnection = null;
				storeMap.remove(Integer.toHexString(hashCode()));
			}		
		}
		

		/**
		 * Counts the memory table's rows, applying the simple filter rendered for HSQL as a where
		 * clause, and stores the result in dataRows. Returns -1 when tooMuchRows is set, for text
		 * business views, or when inspecting the view fails.
		 */
		@Override
		public int getAllDataRowCount() {
			try {
				if(tooMuchRows||getView().getQueryType()==CatalogElementType.TEXT_BUSINESS_VIEW){
					return -1;//多记录情况，不计算结果集的总行数
				}
			}catch(Exception e){
				return -1;
			}
			String filterSQL = null;
			if(!tooMuchRows && viewState.getSimpleFilter() != null){
				Expression expr = viewState.getSimpleFilter().getExpression(DBType.HSQL);
				if (expr!=null){
					String filter = "";
					filter = expr.toString();
					if(filter.length()>0)
						filterSQL = filter;
				}
			}
			Connection memConn = getCurrentConnection();
			PreparedStatement memStat = null;
			ResultSet memRs = null;
			try {
				if(!tooMuchRows){
					// e.g. "select count(*) from T… where <filter>"; without a filter the where
					// part is left out.
					memStat = JdbcUtil.prepareStatement(memConn,"select count(*) from "+dataTableId+(filterSQL==null?"":" where "+filterSQL));
					memRs = memStat.executeQuery();
					if (memRs.next()) {
						 dataRows = memRs.getInt(1);
					}
					memRs.close();
					memStat.close();
				}
			} catch (SQLException e) {
				throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
			} finally {
				closeDBObject(memRs, memStat,null);
			}
			return dataRows;
		}
		
		@Override 
		public boolean isTooMuchRows(){
			return tooMuchRows;
		}

		/**
		 * Writes one EXECUTE_SQL operation log entry with four ordered details, duration in ms,
		 * client address, data source alias and formatted SQL, plus a braced description holding
		 * the view alias when present, its id and its catalog path.
		 */
		public void writeSQLExecuteLog(long runningTime, String sql) {
			List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
			int order = 0;
			String time = runningTime + "ms";
			OperationLogDetail detail = new OperationLogDetail("执行时长：",OperationLogDetailType.STRING, time, order++);
			details.add(detail);
			String remoteAddr = GaltaNorModule.getInstance().getStateModule().getRemoteAddr();
			detail = new OperationLogDetail("IP地址：",OperationLogDetailType.STRING, remoteAddr, order++);
			details.add(detail);
			detail = new OperationLogDetail("数据源：",OperationLogDetailType.STRING, getView().getDataSource().getAlias(), order++);
			details.add(detail);
			SqlText text = new SqlText(sql);
			detail = new OperationLogDetail("SQL内容：",OperationLogDetailType.SQL, text.format(), order++);
			details.add(detail);
			StringBuffer description = new StringBuffer();
			description.append("{");
			description.append("执行时长:").append(time).append(";");
			if(!StringUtil.isNullOrEmpty(getView().getAlias())){
				description.append("查询名称:").append(getView().getAlias()).append(";");
			}
			String viewId = getView().getId();
			description.append("查询ID:").append(viewId).append(";");
			description.append("路径:").append(GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(viewId)).append(";");
			description.append("}");
			OperationLog.getInstance().addOperationLog(OperationType.EXECUTE_SQL, description.toString(), details);
		}

		/**
		 * Returns the SQL text the view would run without executing it: call or EXEC text for
		 * procedures, raw or built SQL otherwise, and null for Java views. Parameter values are
		 * applied to the expression first.
		 */
		@Override
		public String getExecuteSql() {
			String sql = null;
			BusinessViewBO view = getView();
			CatalogElementType queryType=view.getQueryType();
	        if(queryType!=CatalogElementType.JAVA_BUSINESS_VIEW){
				Expression expr = view.getTableExpression();
				SQLBuilder.setParametersValue(expr, viewState);
				if(view.isProcedureView()){
					ProcedureQuery query = (ProcedureQuery)view.getMainQuery();
					BasicProcedure proc = GaltaNorDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
					if (proc == null)
						throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
					DBType dbType = viewState.getDbType();
					if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO){
						sql = getExecableSQL(proc, dbType);
					}else{
						sql = getCallableSQL(proc, dbType);
					}
				}else{// 正常情况
					if (queryType==CatalogElementType.RAWSQL_BUSINESS_VIEW)
						sql = SQLBuilder.getRawSQL(expr, viewState);
					else
						sql = SQLBuilder.getSQL(expr, viewState);
				}
	        }
			return sql;
		}
		
		/**
		 * Removes the registry entry when the store is collected without close having been called.
		 */
		@Override
		public void finalize() {
			storeMap.remove(Integer.toHexString(hashCode()));
		}
}
