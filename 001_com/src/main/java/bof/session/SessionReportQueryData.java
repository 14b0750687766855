/*
 * Builds a report of the distinct user sessions sampled into the t_session table between two
 * times, for a query framework that drives it through IJavaQueryData. The framework calls init to
 * declare the BeginTime and EndTime parameters, passes their values through setParameterValue,
 * then calls getGridData for a page of rows. Each getGridData call re-reads the samples from the
 * repository database into orignalSessions, splits each sample's ';'-separated session lists,
 * drops repeated session ids and pages the result. rowCount is updated as a side effect of that
 * work, so it only reflects the data after a grid fetch.
 */
package bof.session;

import bof.BOFException;
import bof.util.DbUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQueryConfig;
import com.galtanor.metadata.JavaQueryOutputField;
import com.galtanor.metadata.JavaQueryParameter;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.repository.SessionStatistics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionReportQueryData implements IJavaQueryData {
	/**
	 * Raw parameter text, expected as "yyyy-MM-dd HH:mm"; it stays null until setParameterValue
	 * receives it.
	 */
	private String beginTime;
	private String endTime;
	
	/**
	 * Samples read by the latest getGridData call; getAllDistinctSessions works from this field,
	 * so it must be loaded first.
	 */
	private ArrayList<SessionStatistics> orignalSessions = new ArrayList<SessionStatistics>();
	private Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();
	/**
	 * Stays at Integer.MAX_VALUE until a grid fetch counts the distinct sessions.
	 */
	private int rowCount = Integer.MAX_VALUE;
	private List<JavaQueryOutputField> outputFields;
	private List<JavaQueryParameter> params;
	
	public void close() {
		
	}

	public List<JavaQueryConfig> getConfigs() {
		// Copies the values into a new list so callers cannot change the map through it.
		return new ArrayList<JavaQueryConfig>(configs.values());
	}

	/**
	 * The headers are set in the same order as the four cells of each row built by
	 * getAllDistinctSessions.
	 */
	public GridData getGridData(int from, int count) {
		GridData rtn = new GridData();
		List<String> headers = new ArrayList<String>();
		headers.add("SessionId");
		headers.add("UserName");
		headers.add("UserAlias");
		headers.add("RemoteIp");
		rtn.setStringHeaders(headers);
		// Reloads from the database on every call, so each page of the report re-runs the query.
		orignalSessions = this.getOrignalResultSet(beginTime, endTime);
		rtn.setData(this.getDistinctSessions(from, count));
		return rtn;
	}

	public List<JavaQueryOutputField> getOutputFields() {
		// Builds a fresh list on each call; the ids match the grid headers and the aliases are the
		// display labels.
		outputFields = new ArrayList<JavaQueryOutputField>();
		JavaQueryOutputField field = new JavaQueryOutputField();
		field.setId("SessionId");
		field.setName("SessionId");
		field.setAlias("会话标识");
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("UserName");
		field.setName("UserName");
		field.setAlias("用户名称");
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("UserAlias");
		field.setName("UserAlias");
		field.setAlias("用户别名");
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("RemoteIp");
		field.setName("RemoteIp");
		field.setAlias("客户IP");
		field.setDataType(ValueType.STRING);
		outputFields.add(field);

		return outputFields;
	}

	public List<JavaQueryParameter> getParameters() {
		
		// Null until init has run.
		return this.params;
	}

	public int getRowCount() {
		
		return this.rowCount;
	}

	/**
	 * Both parameters are declared as DATETIME, but their values arrive later as text through
	 * setParameterValue.
	 */
	public void init() {
		this.params = new ArrayList<JavaQueryParameter>();
		JavaQueryParameter param = new JavaQueryParameter();
		param.setId("BeginTime");
    	param.setName("BeginTime");
    	param.setAlias("开始时间");
    	param.setDataType(ValueType.DATETIME);
    	this.params.add(param);
    	
    	param = new JavaQueryParameter();
    	param.setId("EndTime");
    	param.setName("EndTime");
    	param.setAlias("结束时间");
    	param.setDataType(ValueType.DATETIME);
    	this.params.add(param);
	}

	public void loadConfigs(String configs) {

	}

	public String saveConfigs() {
		return "";
	}

	public void setConfigValue(String key, String value) {

	}

	public void setConfigValues(Map<String, String> configValues) {

	}

	public void setParameterValue(String id, String value, String displayValue) {
		// Ids other than BeginTime and EndTime are ignored.
		if (id.equals("BeginTime")) {
			beginTime = value;
		}
		else if (id.equals("EndTime")){
			endTime = value;
		}
	}

	/**
	 * Maps one t_session row onto a SessionStatistics; the column names must match the table read
	 * in getOrignalResultSet.
	 */
	private SessionStatistics resultSetToSessionStatistics(ResultSet rs) throws SQLException {
		SessionStatistics ss = new SessionStatistics();
		ss.setCurrenttime(rs.getTimestamp("c_currenttime"));
		ss.setId(rs.getString("c_id"));
		ss.setServerip(rs.getString("c_serverip"));
		ss.setSessioncount(rs.getInt("c_sessioncount"));
		ss.setSessionids(rs.getString("c_sessionids"));
		ss.setUsernames(rs.getString("c_usernames"));
		ss.setUseraliass(rs.getString("c_useraliass"));
		ss.setRemoteips(rs.getString("c_remoteips"));
		ss.setStartuptime(rs.getTimestamp("c_startuptime"));
		return ss;
	}
	
	/**
	 * Returns the samples whose c_currenttime falls in the half-open range from beginTime up to
	 * endTime, oldest first, so a sample taken exactly at endTime is left out.
	 */
	public ArrayList<SessionStatistics> getOrignalResultSet(String beginTime, String endTime) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SessionStatistics> sessions = new ArrayList<SessionStatistics>();
		try {
			// Text that does not match this pattern is reported below as a parameter value error.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date beginDt = df.parse(beginTime); 
			Date endDt = df.parse(endTime); 
			conn = DbUtil.getRepoConnection();
			stmt = conn.prepareStatement("select * from t_session where c_currenttime >=? and c_currenttime <? order by c_currenttime");
			stmt.setTimestamp(1, new Timestamp(beginDt.getTime()));
			stmt.setTimestamp(2, new Timestamp(endDt.getTime()));
			stmt.execute();
			rs = stmt.getResultSet();
			while (rs.next()) {
				SessionStatistics ss = this.resultSetToSessionStatistics(rs);
				sessions.add(ss);
			}
		} catch (ParseException pe) {
			// Parse failures are reported as bad parameter values, database failures as SQL errors
			// and anything else as unknown; each keeps the cause and its message.
			throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR, pe).setDetail(pe.getMessage());
		}
		catch (SQLException se) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, se).setDetail(se.getMessage());
		}
		catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e).setDetail(e.getMessage());
		}
	    finally {
	    	// Each close is guarded separately so that a failure closing the statement still lets
	    	// the connection close.
	    	try {
				stmt.close();
			} catch(Exception e) {}
			try {
				conn.close();
			} catch(Exception e) {}	    	
	    }
		return sessions;
	}
	
	/**
	 * Turns the loaded samples into one four-cell row per distinct session id and records the row
	 * count in rowCount.
	 */
	public List<List<CellData>> getAllDistinctSessions() {
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar cal = Calendar.getInstance();
		// The set keys UserSession on session id only, so the first sample that contains an id
		// supplies that row's name, alias and address.
		HashSet<UserSession> distinctSessions = new HashSet<UserSession>();
		try {
			for (SessionStatistics ss : this.orignalSessions) {
				String sessionIds = ss.getSessionids();
				String usernames = ss.getUsernames();
				String[] usernameArray = null;
				if (usernames != null) {
					usernameArray = usernames.split(";");
				}
				String useraliass = ss.getUseraliass();
				String[] useraliasArray = null;
				if (useraliass != null) {
					useraliasArray = useraliass.split(";");
				}
				String remoteips = ss.getRemoteips();
				String[] remoteipsArray = null;
				if (remoteips != null) {
					remoteipsArray = remoteips.split(";");
				}
				
				// Position i in each list belongs to the same session, as the sampler writes them;
				// a shorter list leaves the later sessions' fields null. Example: ids "a;b;c" with
				// names "u1;u2" gives session c no user name.
				String[] sessionArray = sessionIds.split(";");
				if (sessionArray != null && sessionArray.length>0) {
					for (int i=0;i<sessionArray.length;i++) {
						UserSession us = new UserSession();
						us.setSessionId(sessionArray[i]);
						if (usernameArray != null && usernameArray.length>i)
							us.setUserName(usernameArray[i]);
						if (useraliasArray != null && useraliasArray.length>i)
							us.setUserAlias(useraliasArray[i]);
						if (remoteipsArray != null && remoteipsArray.length>i)
							us.setRemoteIp(remoteipsArray[i]);
						if (!distinctSessions.contains(us))
							distinctSessions.add(us);
					}
				}
			}
			// Row order follows HashSet iteration, not sample time.
			for (UserSession userSession : distinctSessions) {
				ArrayList<CellData> row = new ArrayList<CellData>();
				CellData cell = new CellData();
				cell.setStringValue(userSession.getSessionId());
				row.add(cell);

				cell = new CellData();
				cell.setStringValue(userSession.getUserName());
				row.add(cell);

				cell = new CellData();
				cell.setStringValue(userSession.getUserAlias());
				row.add(cell);

				cell = new CellData();
				cell.setStringValue(userSession.getRemoteIp());
				row.add(cell);

				data.add(row);
			}

			
		} catch (Exception pe) {
			// Any failure while building rows is rethrown as a parameter value error.
			throw new BOFException(GaltaNorErrorCode.PARAM_VALUE_ERROR, pe).setDetail(pe.getMessage());
		}
		this.rowCount = data.size();
		return data;
	}
	
	
	
	/**
	 * Returns the rows from index from up to from+count, clamped to the end of the list. Example:
	 * with 10 rows, from 8 and count 5 gives rows 8 and 9, and from 12 gives an empty list. The
	 * result is a subList view backed by allData.
	 */
	public List<List<CellData>> getDistinctSessions(int from, int count) {
		List<List<CellData>> allData = this.getAllDistinctSessions();
		this.rowCount = allData.size();
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		if (allData.size() < from){
			return data;
		}
				
		// When from equals the size, count becomes 0 and the sublist is empty.
		if (allData.size() < from + count)
				count = allData.size() - from;
		return allData.subList(from, from + count);
	}
	
	/**
	 * One session taken from a sample; equality and hashing use only sessionId, so a HashSet keeps
	 * one entry per id.
	 */
	class UserSession {
		private String sessionId;
		private String userName;
		private String userAlias;
		private String remoteIp;
		
		public String getSessionId() {
			return sessionId;
		}
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getUserAlias() {
			return userAlias;
		}
		public void setUserAlias(String userAlias) {
			this.userAlias = userAlias;
		}
		public String getRemoteIp() {
			return remoteIp;
		}
		public void setRemoteIp(String remoteIp) {
			this.remoteIp = remoteIp;
		}
		public boolean equals(UserSession us) {
			return this.sessionId.equals(us.getSessionId());
		}
		// sessions are distinct by session id within a HashSet
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UserSession))
				return false;
			String otherId = ((UserSession) obj).getSessionId();
			// Two sessions with null ids compare equal, which matches hashCode returning 0 for
			// both.
			return sessionId == null ? otherId == null : sessionId.equals(otherId);
		}
		@Override
		public int hashCode() {
			return sessionId == null ? 0 : sessionId.hashCode();
		}
	}

}
