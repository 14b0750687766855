/*
 * Holds the current user's query-designer permissions as plain boolean flags, one per query kind
 * plus read and write rights on the open business view. Every flag is false until its setter is
 * called. The class does no checking of its own, so whoever fills it decides what each combination
 * means.
 */
package com.galtanor.client.businessview;

/**
 * 当前用户在查询设计器中的权限：各类查询的功能权限，以及对打开的业务视图的读、写权限。
 */
public class BizViewPermissionModel {
	private boolean textQuery;
	private boolean rawSqlQuery;
	private boolean bizViewManager;
	private boolean procQuery;
	private boolean javaQuery;
	/**
	 * read and write are independent flags, and nothing here makes write imply read.
	 */
	private boolean read;
	private boolean write;

	public boolean isTextQuery() {
		return textQuery;
	}

	public void setTextQuery(boolean textQuery) {
		this.textQuery = textQuery;
	}

	public boolean isRawSqlQuery() {
		return rawSqlQuery;
	}

	public void setRawSqlQuery(boolean rawSqlQuery) {
		this.rawSqlQuery = rawSqlQuery;
	}

	public boolean isBizViewManager() {
		return bizViewManager;
	}

	public void setBizViewManager(boolean bizViewManager) {
		this.bizViewManager = bizViewManager;
	}

	public boolean isProcQuery() {
		return procQuery;
	}

	public void setProcQuery(boolean procQuery) {
		this.procQuery = procQuery;
	}

	public boolean isJavaQuery() {
		return javaQuery;
	}

	public void setJavaQuery(boolean javaQuery) {
		this.javaQuery = javaQuery;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isWrite() {
		return write;
	}

	public void setWrite(boolean write) {
		this.write = write;
	}
}
