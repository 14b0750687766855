/*
 * Mutable bean that describes one live session for display: session id, user name and alias,
 * client address, login time and idle time. The idle time is a preformatted string, not a number.
 * Every field starts null and is set through its setter.
 */
package bof.state;

import java.util.Date;

/**
 * What is shown of one live session.
 */
public class SessionMsg {
	private String sessionId;
	private String userName;
	private String userAlias;
	private String remoteAddr;
	/**
	 * The Date is stored as passed, without a copy, so later changes to it show here.
	 */
	private Date loginTime;
	private String freeTime;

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

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public String getFreeTime() {
		return freeTime;
	}

	public void setFreeTime(String freeTime) {
		this.freeTime = freeTime;
	}
}
