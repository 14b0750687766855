/*
 * Persistent form of one operation log. The constructor used by code stamps the current time,
 * while the empty constructor leaves all fields unset. There are no setters, and getDetails
 * returns the record's own list.
 */
package bof.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 资源库中的一条操作日志
 */
public class OperationLogRecord implements IOperationLog {
	private String id;
	private String userName;
	private String userAlias;
	private String type;
	private String detail;
	private String sessionId;
	private Date time;
	private List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();

	OperationLogRecord() {
	}

	OperationLogRecord(String userName, String userAlias, String type, String detail, String sessionId,
			List<OperationLogDetail> details) {
		this.userName = userName;
		this.userAlias = userAlias;
		this.type = type;
		this.detail = detail;
		this.sessionId = sessionId;
		this.time = new Date();
		// The entries are copied into the record's own list, so later changes to the caller's list
		// do not affect it; a null list throws here.
		this.details.addAll(details);
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public String getType() {
		return type;
	}

	public String getDetail() {
		return detail;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getTime() {
		return time;
	}

	public List<OperationLogDetail> getDetails() {
		return details;
	}
}
