package com.galtanor.querydata.store;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.repository.OperationLogDetail;
import bof.repository.OperationLogDetailType;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.JDBCTableType;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.format.sql.SqlText;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.metadata.TransformRuleBO;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.ReportField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.GridDataUtil;
import com.galtanor.util.OperationType;
import com.galtanor.util.QueryType;
import com.galtanor.util.SessionUUIDGenerator;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

	/**
	 * <p>
	 * 使用数据库表缓存查询结果数据
	 */
	public class DBSQLResultStore extends SQLResultStore {

		private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
		private static final Logger traceLog = Logger.getLogger("bof.trace");
		/**
		 * Each store gets its own cache table name, "T" plus a short session id.
		 */
		protected String dataTableId="T"+SessionUUIDGenerator.generateShortId();
		protected boolean tooMuchRows=false;
		protected boolean hasFilterWhenExeInDB=false;
		/**
		 * Entries are keyed by the hex hash code and are removed in close and finalize.
		 */
		private static Hashtable<String, WeakReference> storeMap = new Hashtable<String, WeakReference>();		
		private GridDataList gridDataList;

	    protected void initDataTable(ResultSetMetaData meta) throws SQLException {
			Connection conn = getCurrentConnection();
			Statement stat = conn.createStatement();
			// Dropping first lets a repeated initialisation replace the table from an earlier run.
			stat.executeUpdate("drop table if exists " + dataTableId);
			StringBuilder sql = new StringBuilder();
			sql.append('(');
			boolean isProc=getView().getMainQuery().getQueryType()==QueryType.PROC;
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Procedure results use the column name, other queries use the label (the alias).
				// Either falls back to the column name when empty.
				String columnName = isProc? meta.getColumnName(i):meta.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(columnName)){
					columnName = meta.getColumnName(i);
				}
				CatalogElementType queryType=getView().getQueryType();
				if(queryType==CatalogElementType.RAWSQL_BUSINESS_VIEW) {
					// Raw SQL labels may hold any characters, so they are reduced to letters and
					// digits and tagged with the 1-based column position. "order-id" in column 2
					// becomes "RAW_orderid_2".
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
					// BIGINT values go into a double column, not an integer column.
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
					// For Oracle sources, DATE columns are stored as timestamp because an Oracle
					// DATE also carries a time of day.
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
			// Overwrites the trailing comma left by the last column with the closing parenthesis.
			// For example, "(A integer,B double," becomes "(A integer,B double)".
			sql.setCharAt(sql.length() - 1, ')');
			traceLog.trace("initDataTable:"+sql.toString());
			stat.executeUpdate("create table " + dataTableId+sql.toString());			
			stat.close();
		}
	    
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
					// The JAVA<index>_ prefix keeps names apart after non-alphanumerics are
					// stripped. "unit price" at index 3 becomes "JAVA3_unitprice".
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
			// Fields without a business view field add no column, but the index still counts them.
			// Fields 0 and 2 give JAVA0_ and JAVA2_, with no JAVA1_.
			sql.setCharAt(sql.length() - 1, ')');
			traceLog.trace("initDataTable:"+sql.toString());
			stat.executeUpdate("create table " + dataTableId+sql.toString());			
			stat.close();
		}
	    
	    
	  	private Connection	memConnection=null;
	  	/**
	  	 * Opened lazily and reused for the life of the store. close() also calls this, so closing
	  	 * an unused store opens a connection.
	  	 */
	  	protected Connection getCurrentConnection(){
	  		if(memConnection==null){
	  			memConnection=createConnection();
	  		}
	  		return memConnection;
	  	}

	  	public int getBatchSize(){
	  		return 25;
	  	}	  	
	  	

	    @Override
	    public List<CellData> getDistinctValue(String reportFieldId, int maxLength){	    	
			List<CellData> values = null;			
			// A maxLength below 1 means no limit. Integer.MAX_VALUE-1 is used so that the +1 below
			// does not overflow.
			if(maxLength<1)
				maxLength=Integer.MAX_VALUE-1;
			// One row beyond maxLength is fetched so the caller can tell more values exist. With
			// maxLength 10, 11 rows are read and the 11th is turned into the "更多……" marker.
			int dataLength=maxLength+1;//多取一行，用于返回“更多……”
			// Recomputed on every call. With too many rows or an active filter expression, the
			// distinct values come from the source database instead of the cache table.
			hasFilterWhenExeInDB=viewState.getSimpleFilter()!=null&&viewState.getSimpleFilter().getExpression(viewState.getDbType())!=null;
			if (tooMuchRows || hasFilterWhenExeInDB){
				values=getDistinctValueInDatabase(reportFieldId, dataLength);
			}else{
				Connection memConn = getCurrentConnection();
				Statement memStat = null;
				ResultSet memRs = null;
				boolean useCalculator=false;
				// index stays -1 when no output field has this id. In that case get(index) below
				// throws IndexOutOfBoundsException, which is not caught as SQLException.
				int index=-1;
				for(int i=0;i<viewState.getOutputFields().size();i++){
					if(viewState.getOutputFields().get(i).getId().equals(reportFieldId)){
						index=i;
						AbstractFieldBO innerField=viewState.getOutputFields().get(i).getBusinessViewField().getReferencedField();
						// Only the matched field is examined. It needs the calculator when it is
						// not built into SQL.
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
					// Cache-table SQL is written in the HSQLDB dialect. "limit 0 n" skips 0 rows
					// and returns at most n.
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
								// Unlike the other types, a null string still gets a display value
								// from its rule or format.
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
						// Fields that need the calculator still have their rows read, but none are
						// added, so the result is an empty list.
						if (!useCalculator)
						values.add(data);
					}
				} catch(SQLException e){
		    		throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
				} finally {
					closeDBObject(memRs, memStat, null);
				}
			}	
	    	// The extra row fetched above has its value and display text replaced by the marker.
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
			Map<String,AggregateMethod> map=new HashMap<String, AggregateMethod>();
			map.put(reportFieldId, null);
			List<ReportField> fields=viewState.getOutputFields();
			for(ReportField f:fields){
				// The distinct field is set on viewState only for this query and is cleared again
				// in the finally block.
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
				// Auto-commit is turned off only when the driver supports transactions and an
				// isolation level is configured (non-zero).
				if (dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != 0) {
					dbConn.setAutoCommit(false);
				}
				// In a multi-statement expression, the items before the output statement run first
				// as preparation. Each item is split on ";" optionally followed by spaces and line
				// breaks.
				if (expr.isMutilSql() && expr.getOutputSql() > 0){
					String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
					runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));
				}				
				// This field's automatic condition is disabled only while the SQL is built and is
				// re-enabled right after.
				viewState.getSimpleFilter().disabledAutoCondition(reportFieldId);
				if (expr.isMutilSql()){
					sql = SQLBuilder.getSQL((Expression) expr.getExpressionItems().get(expr.getOutputSql()), viewState);
				}else{
					sql = SQLBuilder.getSQL(expr, viewState);
				}
				viewState.getSimpleFilter().enabledAutoCondition();
				// For Informix, the SQL is split on ";". Every part but the last is executed and
				// its result set discarded, and only the last part supplies the rows.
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
				// The item after the output statement runs as clean-up even when the query failed.
				// Its errors are only logged, so the original exception still propagates.
				if (expr != null && expr.isMutilSql() && expr.getOutputSql() < expr.getExpressionItems().size() - 1){
					String prepareSQL = ((IExpressionItem) expr.getExpressionItems().get(expr.getOutputSql() + 1)).getSQLPart().getSqlStr();
					try {
						runPrepareSQL(dbConn, prepareSQL.split(";(( )*(\\n|\\r)+)?"));
					} catch (SQLException e1) {
						log.warn("Run Clean Up fail.", e1);
					}
				}
				cleanup(dbConn);
				closeDBObject(null, null, dbConn);
				viewState.setDistinctField(null);
			}
		}
		
	    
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
				// The registry entry is removed even when dropping the table fails.
				storeMap.remove(Integer.toHexString(hashCode()));
			}		
		}
		

		@Override
		public int getAllDataRowCount() {
			try {
				if(tooMuchRows||getView().getQueryType()==CatalogElementType.TEXT_BUSINESS_VIEW){
					// -1 means the total is not computed: too many rows, a text business view, or
					// an error while checking.
					return -1;//多记录情况，不计算结果集的总行数
				}
			}catch(Exception e){
				return -1;
			}
			String filterSQL = null;
			if(!tooMuchRows && viewState.getSimpleFilter() != null){
				// The filter is rendered for HSQL because the count runs against the cache table.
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
					memStat = JdbcUtil.prepareStatement(memConn,"select count(*) from "+dataTableId+(filterSQL==null?"":" where "+filterSQL));
					memRs = memStat.executeQuery();
					if (memRs.next()) {
						 // If the query returns no row, dataRows keeps its previous value.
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

		public void writeSQLExecuteLog(long runningTime, String sql) {
			List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
			// order is incremented per detail so details keep the sequence in which they are
			// added.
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

		@Override
		public String getExecuteSql() {
			String sql = null;
			BusinessViewBO view = getView();
			CatalogElementType queryType=view.getQueryType();
	        // Java business views have no SQL, so null is returned.
	        if(queryType!=CatalogElementType.JAVA_BUSINESS_VIEW){
				Expression expr = view.getTableExpression();
				SQLBuilder.setParametersValue(expr, viewState);
				if(view.isProcedureView()){
					ProcedureQuery query = (ProcedureQuery)view.getMainQuery();
					BasicProcedure proc = (BasicProcedure) GaltaNorDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
					if (proc == null)
						throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
					DBType dbType = viewState.getDbType();
					// MACRO procedures are executed as plain SQL, all others as a callable
					// statement.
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
		
		@Override
		public void finalize() {
			storeMap.remove(Integer.toHexString(hashCode()));
		}
	}
