/*
 * Holds the session monitoring settings for one server: which server, and the sampling interval.
 */
package com.galtanor.repository;

/**
 * 会话监控配置
 */
public class SessionConfig {
	private String id;
	private String server;
	/**
	 * Sampling interval as an int; this class does not fix its unit.
	 */
	private int sampleinterval;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getSampleinterval() {
		return sampleinterval;
	}

	public void setSampleinterval(int sampleinterval) {
		this.sampleinterval = sampleinterval;
	}
}
