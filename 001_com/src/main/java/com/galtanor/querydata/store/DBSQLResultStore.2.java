package com.galtanor.querydata.store;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.util.DBType;
import bof.util.JdbcUtil;
import bof.util.StringUtil;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.SQLBuilder;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.ReportField;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.FieldType;

import java.io.IOException;
import java.io.Reader;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DBSQLResultStore extends SQLResultStore
{
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	
	private GridDataList gridDataList;

	/**
	 * 是否需要写日志文件
	 */
	private boolean isWriteSQLExecuteLog = false;
	
	/**
	 * 获取视图的结果字段的名称、类型<br>
	 * @param infoType 0:只获取名称, 1:只获取类型, 2:同时获取名称和类型
	 * @return 根据 infoType 的值，返回名称集合、类型列表或者名称-类型的Map
	 */
	private Object getFieldsInfoBySql(int infoType)
	{
		// Only 0, 1 and 2 are accepted. The value also selects the return type: a name set, a type
		// list, or a name-to-type map.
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
				prepareSQL = ((IExpressionItem)expr.getExpressionItems().get(0)).getSQLPart().getSqlStr();
				// Splits on ";" plus any spaces and line breaks that follow it. For example, "set
				// a=1;\r\nset b=2" runs as "set a=1" and "set b=2".
				runPrepareSQL(dbConn,prepareSQL.split(";(( )*(\\n|\\r)+)?"));
			}
			//mutilSQL执行主SQL
			if(expr.isMutilSql()){
				sql = SQLBuilder.getSQLFromAllFields((Expression)expr.getExpressionItems().get(expr.getOutputSql()), viewState, true);
			}
			else{
				sql = SQLBuilder.getSQLFromAllFields(expr, viewState, true);
			}
			// The greedy .+ takes the span from the first "(" to the last ")", and only when some
			// text other than ")" follows it. For example, "select * from (select a from t) x"
			// becomes "select a from t".
			Pattern pattern = Pattern.compile("^[^(]*(\\(.+\\))[^)]+$");//匹配通过XXX()嵌套的语句
			//sql中换行符、tab符全部替换为空格
			sql = sql.replaceAll("\\s+", " ");
			Matcher matcher = pattern.matcher(sql);
			if(matcher.find()){
				sql = matcher.group(1);
				sql = sql.substring(1, sql.length()-1).trim();
			}
			//teradata加sample 0
			if(viewState.getDbType()==DBType.TERADATA ||viewState.getDbType()==DBType.TERADATA_V12){
				// Skips "sample 0" when the query already ends with a word and an integer, such as
				// "with alpha as 1".
				String regex = "\\s+\\w+\\s+[-]?[0-9]+\\s*$";//"with apha as 1"之类的语句
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				matcher = pattern.matcher(sql);
				if(!matcher.find()){
					// Also skipped for "sel top N" or "select top N" queries and for any query
					// containing "union".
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
				String cName = rsmd.getColumnLabel(i);
				if (StringUtil.isNullOrEmpty(cName))
					cName = rsmd.getColumnName(i);
				
				// Duplicate labels get the first free numeric suffix. For example, ID, ID, ID
				// gives ID, ID1, ID2. If ID1 is already taken, the second ID becomes ID2.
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
					// NUMERIC(9,0) maps to INTEGER. NUMERIC(10,0) or any nonzero scale maps to
					// DOUBLE.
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
					case Types.CLOB:
						cType = ValueType.ASCII;
						break;
					default:
						cType = ValueType.UNKNOWN;
					}
					
					// infoType 1 keeps types in column order. infoType 2 keys them by the
					// de-duplicated name.
					if (infoType == 1)
						types.add(cType);
					else
						typesByName.put(cName, cType);
				}
			}

		}
		catch (SQLException ex){
			// Only SQL errors carry the SQL text as detail.
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,ex).setDetail(sql);
		}
		catch (Exception e){
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e);
		}finally{
			// The result set and statement are closed before the cleanup SQL runs on the same
			// connection. The connection is closed last.
			closeDBObject(dbRs,dbStat,null);
			if(expr!=null){
				// The item right after the output statement is run as cleanup in finally, so it
				// runs even when the query failed. Its failure is only logged and does not hide
				// the original exception.
				if(expr.isMutilSql()&&expr.getOutputSql()<expr.getExpressionItems().size()-1){
					prepareSQL = ((IExpressionItem)expr.getExpressionItems().get(expr.getOutputSql()+1)).getSQLPart().getSqlStr();
					try {
						runPrepareSQL(dbConn,prepareSQL.split(";(( )*(\\n|\\r)+)?"));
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
				// Types not listed here, such as BINARY, leave the cell with no value set.
				switch (rsMeta.getColumnType(i))
				{
				case Types.INTEGER: case Types.SMALLINT:
				case Types.TINYINT: case Types.BIT:
				{
					// getInt returns 0 for SQL NULL, so wasNull decides null. A null cell still
					// holds 0.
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
					// Going through the float's string avoids widening digits. 0.1f widened
					// directly is 0.10000000149011612; through the string it is 0.1.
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
					newStr = StringUtil.changeCharsetFrom(oldStr, charset);
					cell.setStringValue(newStr);
					// The null flag comes from the raw value, not from the charset-converted one.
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
							// Reads in 4096-char chunks until read returns -1.
							for (int z = reader.read(charbuf); z > 0; z = reader.read(charbuf))
								result.append(charbuf, 0, z);
							cell.setStringValue(result.toString());
							cell.setDisplayValue(cell.getStringValue());
						}catch (IOException ex){
						}
					}
					break;
				}
				}
			}
		}

		// Only the result set is closed here; its statement is not.
		dbRs.close();
		return data;
	}
	
	/**
	 * rawSql中分析输出字段后，重新设置viewState中的outputField
	 */
	private void resetDetectOutputFields(ResultSet dbRs)
	{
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
				ReportField rField = createRawSqlReportField(fieldName, fieldType);
				// A stored output field with the same name supplies type, format and transform
				// rule. If several match, the last one wins.
				for (ReportField reportField : bvReportFields) {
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
			// View fields are applied after the stored fields, so they take precedence, and they
			// also set alias and id.
			for (BusinessViewOutputFieldBO viewField : veiwFields) {
				String viewFieldName = viewField.getName();
				for (ReportField reportField : reportFields) {
					String reportFieldName = reportField.getName();
					if (StringUtil.equals(viewFieldName, reportFieldName)) {
						reportField.setAlias(viewField.getAlias());//别名
						reportField.setId(viewField.getId());//viewid
						reportField.setDataType(viewField.getDataType());//类型格式化信息
						reportField.setFormat(viewField.getDataFormat());
						reportField.setTransformRule(viewField.getTransformRule());
					}
				}
			}
			
			// The list is cleared and refilled in place rather than replaced, so it keeps
			// result-set column order.
			viewState.getOutputFields().clear();
			for (ReportField reportField : reportFields) {
				viewState.getOutputFields().add(reportField);
			}
		}
		catch (Exception e){
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e);
		}
	}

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
			// No execution log is written for this data source id. The flag is an instance field,
			// so once set it stays true for later calls.
			if (!"DS.SYSTEM知识库".equals(getView().getDataSourceID())) {
				isWriteSQLExecuteLog = true;
			}
			// Auto-commit is turned off only when the driver supports transactions and the
			// configured isolation is not NONE.
			if(dbConn.getMetaData().supportsTransactions() && getView().getDataSource().getTransactionIsolation() != Connection.TRANSACTION_NONE){
				dbConn.setAutoCommit(false);
			}
			if (!isProcedureView)
			{
				String prepareSQL = expr.getSQLPart().getPrepareSqlStr();
				runPrepareSQL(dbConn,prepareSQL.split(";(( )*(\\n|\\r)+)?"));
			}
			
			if (!isProcedureView)
			{
				// Raw SQL output fields are rebuilt from the live result before line 547 copies
				// them into the headers.
				if(queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW){
					sql = SQLBuilder.getRawSQL(expr, viewState);
					//sql中换行符、tab符替换为空格
					sql = sql.replaceAll("\\s+", " ");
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
				dbRs = runProcedure(dbConn, viewState.getDbType(), 0, Integer.MAX_VALUE);
				dbStat = dbRs.getStatement();
			}
			
			GridData result = new GridData();
			result.setHeaders(viewState.getOutputFields());
			result.setOrderBys(viewState.getOrderBys());

			// The result set stays open and is handed to GridDataList. This method closes neither
			// it nor the connection.
			gridDataList = new GridDataList(result, dbRs);
			result.setData(gridDataList);
			long runningTime = System.currentTimeMillis() - startTime;// 执行时间
			if (isWriteSQLExecuteLog) {
				writeSQLExecuteLog(runningTime, sql); // 写SQL执行日志
			}
			return result;
		}
		catch (Exception e){
			// sql is still null if the failure happened before the SQL was built.
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR,e).setDetail(sql+";"+e.getMessage());
		}
	}
}
