package com.galtanor.querydata.store;

import bof.BOFException;
import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.JDBCTableType;
import com.galtanor.expression.DateValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.SQLPartBuilder;
import com.galtanor.expression.StrValue;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.GaltaNorDAOFactory;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 从数据库的结果集中读取的数据
 */
public class DBSQLResultStore extends SQLResultStore {
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	private String removeOrderByClause(String sql) {
		if (sql == null)
			return null;
		// Line breaks become spaces so that " from " still matches when FROM starts or ends a
		// line.
		sql = sql.replaceAll("\n", " ").replaceAll("\r", " "); //$NON-NLS-1$ //$NON-NLS-2$
		int orderByIndex = sql.toLowerCase().lastIndexOf("order by"); //$NON-NLS-1$
		int fromIndex = sql.toLowerCase().lastIndexOf(" from "); //$NON-NLS-1$
		// Only an ORDER BY after the last " from " is removed, so one that sits in an earlier
		// subquery is left alone.
		if (orderByIndex > 0 && orderByIndex > fromIndex) {
			String sub;
			int nextIndex = -1;
			int n = 1;
			char ch;
			// Counting starts at 1, so the first ")" that closes an enclosing bracket ends the
			// ORDER BY. Everything from that ")" on is kept. "select * from (select a from t order
			// by a) x" becomes "select * from (select a from t ) x".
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
	 * Drops the session temp table used for MSSQL or Informix. Procedure views never drop one. A
	 * failing drop, such as for a table that does not exist, is ignored.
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
	 * Runs the view's procedure and returns the chosen result set, positioned just before the
	 * first row of page pageNum. It throws when the procedure cannot be loaded or no matching
	 * result set is produced.
	 */
	private ResultSet runProcedure(Connection dbConn, DBType dbType, int pageNum, int maxRows) throws SQLException, ParseException {
		ProcedureQuery query = (ProcedureQuery) getView().getMainQuery();
		BasicProcedure proc = (BasicProcedure) GaltaNorDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		ResultSet rs;
		int resultSetType;
		
		if (proc == null)
			throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
		
		boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;

		String sql = "";
		
		// MACRO procedures use the EXEC form and are read through executeQuery below. All others
		// use the JDBC call escape.
		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
			sql = getExecableSQL(proc, dbType);
		} else {
			sql = getCallableSQL(proc, dbType);
		}
		
		log.debug("Proc:" + sql); //$NON-NLS-1$

		// A non-positive result index selects the result set by position, counting from zero: -2
		// gives 2, the third result set. A positive index names the out parameter that returns the
		// cursor. That makes this value negative, so the counters below never match it.
		int resultIndex = proc.getResultIndex() * -1;

		if (dbType == DBType.TERADATA_V12) {
			// Teradata 12 procedure 方式
			PreparedStatement prep = dbConn.prepareStatement(sql);

			// Stored before execution so that runningStat refers to the statement while it runs.
			runningStat = prep;

			setProcedureParams(query, proc, prep);

			rs = null;

			boolean hasResultSet = prep.execute();

			int rsCount = 0;
			// JDBC signals the end of results only when there is no result set and the update
			// count is -1. Update counts are stepped over.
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
			// Moves the cursor past the rows of earlier pages, so pageNum counts from zero. With
			// 50 rows per page and pageNum 2, next() is called at most 100 times, and the caller's
			// first next() then reads row 101. The loop stops early if the rows run out.
			int to = getRowsPerPage() * pageNum;
			
			while ((++ index <= to) && rs.next());

			return rs;
		}

		CallableStatement call = dbConn.prepareCall(sql);
		boolean hasResultSet;
		int rsCount;

		runningStat = call;

		// The extra "?" that getCallableSQL appends for a positive result index is registered here
		// as the cursor out parameter.
		if (proc.getResultIndex() > 0) {
			// This reads the type from viewState rather than from the dbType argument. ORACLE_OCI
			// takes the default Types.OTHER.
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
			rs = call.executeQuery();
			// With index 0 the first result set is kept. Otherwise later result sets are read
			// until the count matches. If they run out first, the last one read is returned.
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
		// Oracle returns the cursor through the registered out parameter. With a non-positive
		// index it falls through to the result set loop below.
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			if (proc.getResultIndex() > 0) {
				rs = (ResultSet) call.getObject(proc.getResultIndex());
				
				int index = 0;
				int to = getRowsPerPage() * pageNum;
			
				while ((++ index <= to) && rs.next());

				return rs;
			}
		} else if (isPgSQL) {
			// For PostgreSQL and Greenplum, the result set is always the "? =" return value in
			// slot 1.
			rs = (ResultSet) call.getObject(1);
			int index = 0;
			int to = getRowsPerPage() * pageNum;
		
			while ((++ index <= to) && rs.next());
			
			return rs;
		}
		
		rsCount = 0;

		// Update counts are skipped. The loop ends only when there is no result set and the update
		// count is negative, and then it throws.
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

	private void setProcedureParams(ProcedureQuery query, BasicProcedure proc, CallableStatement call) throws SQLException, ParseException {
		Map<String, BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();

		for (BasicProcedureParam param : proc.getParams()) {
			paramIdToProcParam.put(param.getId(), param);
		}

		DBType dbType = proc.getDataSource().getDriverType();
		boolean isPgSQL = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM;

		// The "? =" slot that getCallableSQL puts first for PostgreSQL and Greenplum takes
		// position 1, so every input parameter moves one place right.
		int paramIndexOffset = isPgSQL ? 1 : 0;
		
		Map<String, ParamValue> paramValues = viewState.getParamValues();
		
		// These formats are shared by the StrValue and DateValue branches. Whichever pattern is
		// created first is reused for later parameters of the same kind in this call.
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat datetimeFormat = null;

		for (OutputParameter outputParam : viewState.getOutputParameters()) {
			ParamValue paramValue;
			String value;
			
			// One value per output parameter is looked up and bound to every procedure parameter
			// mapped from its children.
			paramValue = paramValues.get(outputParam.getId());
			String charset = outputParam.getDataSource().getDbCharset();
			
			for (String paramId : outputParam.getChildren()) {
				
				for (String basicProcParamId : query.getBasicProcParamIdByParamId(paramId)) {
					BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
					int index = param.getIndex() + paramIndexOffset;
					
					if (paramValue instanceof StrValue) {
						value = ((StrValue)paramValue).getValue();
						
						// A quoted value is cut down to the text between the first and the last
						// quote: "'abc'" becomes "abc".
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
					} else if ((Object) paramValue instanceof NumValue) {
						switch (param.getDataType()) {
						case STRING:
							// Double.toString always gives a decimal form: 5 binds as "5.0".
							call.setString(index, Double.toString(((NumValue)(Object)paramValue).getNumber()));
							break;
						case INTEGER:
							// The cast truncates toward zero: 3.9 binds as 3.
							call.setInt(index, (int) ((NumValue)(Object)paramValue).getNumber());
							break;
						case DOUBLE:
							call.setDouble(index, ((NumValue)(Object)paramValue).getNumber());
							break;
						}
					} else if ((Object) paramValue instanceof DateValue) {
						value = ((DateValue)(Object)paramValue).getValue();
						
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
					// No PostgreSQL offset applies here, because this overload serves the Teradata
					// 12 path.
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
					} else if ((Object) paramValue instanceof NumValue) {
						switch (param.getDataType()) {
						case STRING:
							call.setString(index, Double.toString(((NumValue)(Object)paramValue).getNumber()));
							break;
						case INTEGER:
							call.setInt(index, (int) ((NumValue)(Object)paramValue).getNumber());
							break;
						case DOUBLE:
							call.setDouble(index, ((NumValue)(Object)paramValue).getNumber());
							break;
						}
					} else if ((Object) paramValue instanceof DateValue) {
						value = ((DateValue)(Object)paramValue).getValue();
						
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
					} else {
						throw new BOFException(GaltaNorErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName());
					}
				}
			}
		}
		
	}
	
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
			// Outside Oracle, the part of the name before the first dot is dropped, so "s.p" is
			// called as "p" after the schema. Oracle keeps the whole name, dots included.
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

		// Turns the trailing comma, or the space after "(" when there are no slots, into the
		// closing bracket. Two params give "( ?,?)"; none gives "()".
		buff.setCharAt(buff.length() - 1, ')');

		buff.append(" }"); //$NON-NLS-1$
		
		return buff.toString();
	}
	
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
			// Teradata gets no "()" when the procedure has no parameters.
			if (dbType != DBType.TERADATA && dbType != DBType.TERADATA_V12)
				buff.append("()");
		}
		
		buff.append("}"); //$NON-NLS-1$
		
		// Teradata 12需要去掉大括号
		if (dbType == DBType.TERADATA_V12)
			return buff.substring(1, buff.length() - 1);
		
		return buff.toString();
	}

	private int getResultSetType(DBType dbType) {
		switch (dbType) {
		case ORACLE:
			// Oracle cursor type
			return -10;
		default:
			return Types.OTHER;
		}
	}
}
