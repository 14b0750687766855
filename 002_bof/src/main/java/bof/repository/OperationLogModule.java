/*
 * Stores operation logs through the current thread's DAOModule session, and deletes them with
 * plain SQL on that unit's connection. activate registers both persistent classes, so it has to
 * run before the session factory is first built or rebuilt. Nothing here commits: saves and
 * deletes take effect only when the caller's unit ends with doCommit.
 */
package bof.repository;

import bof.BOFException;
import bof.framework.IModule;
import bof.util.CommonErrorCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 操作日志模块：日志及其明细存放在资源库（t_operationlog、t_operationlogdetail），
 * 各操作类型的写日志开关在t_operationlogtype。
 */
public class OperationLogModule implements IOperationLogModule, IModule {
	private static final Logger log = Logger.getLogger(OperationLogModule.class);

	public void activate() {
		DAOModule.getInstance().addPOJOClass(OperationLogRecord.class);
		DAOModule.getInstance().addPOJOClass(OperationLogType.class);
	}

	public boolean isWirteLog(String type) {
		OperationLogType logType = OperationLogTypeDAO.getInstance().load(type);
		// A type with no stored row counts as enabled; only a stored row whose writeLog is false
		// turns logging off.
		return logType == null || logType.isWriteLog();
	}

	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId) {
		addOperationLog(userName, userAlias, type, detail, sessionId, new ArrayList<OperationLogDetail>());
	}

	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId,
			List<OperationLogDetail> details) {
		// save only schedules the insert; it reaches the database at the next flush, for example
		// in doCommit or getConnection.
		DAOModule.getInstance().getSession().save(
				new OperationLogRecord(userName, userAlias, type, detail, sessionId, details));
	}

	@SuppressWarnings("unchecked")
	public List<IOperationLog> getAllLogBySessionId(String sessionId) {
		// The positional parameter is bound to sessionId, and records come back oldest first by
		// their stored time.
		return DAOModule.getInstance().getSession()
				.createQuery("from OperationLogRecord where sessionId = ? order by time")
				.setString(0, sessionId).list();
	}

	public int delete(String start, String end) {
		Timestamp from;
		Timestamp to;
		try {
			// A new format object is made on each call because SimpleDateFormat keeps state; a
			// malformed start or end is logged and returns -1 before any database work.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			from = new Timestamp(format.parse(start).getTime());
			to = new Timestamp(format.parse(end).getTime());
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
			return -1;
		}
		// getConnection flushes the session first, so logs saved earlier in this unit can be
		// deleted too.
		Connection conn = DAOModule.getInstance().getConnection();
		try {
			// Detail rows are deleted first, through a subquery over the same inclusive range, so
			// no detail is left pointing at a removed log; the returned count covers only the log
			// rows.
			execute(conn, "delete from t_operationlogdetail where c_logid in "
					+ "(select c_id from t_operationlog where c_time between ? and ?)", from, to);
			return execute(conn, "delete from t_operationlog where c_time between ? and ?", from, to);
		} catch (SQLException e) {
			throw new BOFException(CommonErrorCode.SQL_ERROR, e);
		}
	}

	private int execute(Connection conn, String sql, Timestamp from, Timestamp to) throws SQLException {
		PreparedStatement prep = conn.prepareStatement(sql);
		try {
			prep.setTimestamp(1, from);
			prep.setTimestamp(2, to);
			return prep.executeUpdate();
		} finally {
			prep.close();
		}
	}
}
