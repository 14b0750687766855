/*
 * Holds one session sample from a server: the server's startup time, the sample time, a session
 * count, memory figures, the server IP, and per-session details. Session IDs, user names, user
 * aliases and remote IPs are each kept as a single string. SessionStatisticsDAO deletes samples by
 * a range on currenttime.
 */
package com.galtanor.repository;

import java.sql.Timestamp;

/**
 * 会话采样记录
 */
public class SessionStatistics {
	private String id;
	private Timestamp startuptime;
	/**
	 * Sample time; SessionStatisticsDAO.delete compares against this field.
	 */
	private Timestamp currenttime;
	private int sessioncount;
	/**
	 * Memory figures are stored as ints; this class does not set their unit.
	 */
	private int maxmemory;
	private int totalmemory;
	private int freememory;
	private String serverip;
	private String sessionids;
	private String usernames;
	private String useraliass;
	private String remoteips;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Timestamp getStartuptime() {
		return startuptime;
	}

	public void setStartuptime(Timestamp startuptime) {
		this.startuptime = startuptime;
	}

	public Timestamp getCurrenttime() {
		return currenttime;
	}

	public void setCurrenttime(Timestamp currenttime) {
		this.currenttime = currenttime;
	}

	public int getSessioncount() {
		return sessioncount;
	}

	public void setSessioncount(int sessioncount) {
		this.sessioncount = sessioncount;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public String getSessionids() {
		return sessionids;
	}

	public void setSessionids(String sessionids) {
		this.sessionids = sessionids;
	}

	public String getUsernames() {
		return usernames;
	}

	public void setUsernames(String usernames) {
		this.usernames = usernames;
	}

	public String getUseraliass() {
		return useraliass;
	}

	public void setUseraliass(String useraliass) {
		this.useraliass = useraliass;
	}

	public String getRemoteips() {
		return remoteips;
	}

	public void setRemoteips(String remoteips) {
		this.remoteips = remoteips;
	}
}
