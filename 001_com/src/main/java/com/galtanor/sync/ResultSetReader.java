/*
 * Streams the rows of a SQL query as delimited text. Each row's columns are joined by colDelimiter
 * and ended by rowDelimiter, with any delimiter characters removed from the values. The query runs
 * on the first read. Rows are fetched in batches of up to ROWS_PER_READ into buffer, and any
 * unread characters are carried into the next batch. currIndex and endIndex mark the unread part
 * of buffer, and an endIndex of -1 means the stream has ended.
 */
package com.galtanor.sync;

import bof.util.DbUtil;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ResultSetReader extends Reader {

	private static Logger log = Logger.getLogger(ResultSetReader.class);

	private final int ROWS_PER_READ = 1000;

	private Connection conn = null;

	private PreparedStatement prep = null;

	private ResultSet rs = null;

	private String querySql;

	private int colsCount;

	private char colDelimiter;

	private char rowDelimiter;

	private int currIndex;

	/**
	 * Inclusive index of the last valid character in buffer; -1 marks end of stream.
	 */
	private int endIndex;

	private char[] buffer;

	private boolean inited;

	private boolean isEndOfResultSet;

	public ResultSetReader(Connection conn, String querySql, int colsCount) {
		this(conn, querySql, colsCount, ',', '\n');
	}

	public ResultSetReader(Connection conn, String querySql, int colsCount,
			char colDelimiter, char rowDelimiter) {

		this.conn = conn;
		this.querySql = querySql;
		this.colsCount = colsCount;
		this.colDelimiter = colDelimiter;
		this.rowDelimiter = rowDelimiter;

		inited = false;

	}

	@Override
	public void close() throws IOException {
		if (inited || conn != null) {
			DbUtil.closeDBObject(rs, prep, conn);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {

		// A zero-length request returns 0 without touching the result set.
		if (len < 1) {
			return 0;
		}

		char[] buf = null;
		try {
			buf = read(len);
		} catch (SQLException e) {
			log.error(e);
			throw new IOException(e.getMessage());
		}

		if (buf == null || buf.length == 0) {
			// end of read.
			return -1;
		}

		int n = Math.min(buf.length, len);
		for (int i = 0; i < n; i++) {
			cbuf[off + i] = buf[i];
		}

		return n;
	}

	private char[] read(int len) throws SQLException {

		// init read resultset.
		if (!inited) {
			init();
		}

		if (endIndex < 0) {
			// end of read.
			return null;
		}

		// Refills when at most len characters remain. For example, with currIndex 5, endIndex 9
		// and len 8, the condition 4 < 8 holds, so the 5 unread characters become the start of the
		// new buffer.
		if ((endIndex - currIndex) < len) {

			String initStr = "";
			// Right after init the buffer is empty while endIndex is 0, so the length check stops
			// a copy from an empty array.
			if (currIndex <= endIndex && buffer.length > 0) {

				int n = endIndex - currIndex + 1;
				char[] temp = new char[n];
				for (int i = 0; i < n; i++) {
					temp[i] = buffer[currIndex + i];
				}
				initStr = new String(temp);
			}

			try {
				refreshBuffer(initStr);
			} catch (SQLException e) {
				log.error("Error", e);
				isEndOfResultSet = true;
				throw e;
			}
		}

		// c < 1 means nothing left to read
		int c = Math.min(Math.min((endIndex - currIndex + 1), len),
				buffer.length);
		if (c < 1) {
			endIndex = -1;
			return null;
		}

		char[] retsult = new char[c];

		for (int i = 0; i < c; i++) {
			retsult[i] = buffer[currIndex + i];
		}

		currIndex += c;

		// End of stream is flagged only when the buffer is used up and the result set has no more
		// rows.
		if ((currIndex > endIndex) && (isEndOfResultSet)) {
			endIndex = -1;
		}

		return retsult;
	}

	private void refreshBuffer(String initStr) throws SQLException {

		if (isEndOfResultSet) {
			return;
		}

		StringBuilder builder = new StringBuilder(initStr);

		int count = 0;
		// Both delimiter characters are stripped from each value, so a value cannot split a row or
		// a column.
		String regex = rowDelimiter + "|" + colDelimiter;

		while (count++ < ROWS_PER_READ) {

			if (!rs.next()) {
				isEndOfResultSet = true;
				break;
			}

			for (int i = 1; i <= colsCount; i++) {
				String s = rs.getString(i);
				builder.append((s == null) ? "" : s.replaceAll(regex, ""));
				builder.append((i == colsCount) ? rowDelimiter : colDelimiter);
			}
		}

		buffer = builder.toString().toCharArray();
		currIndex = 0;
		endIndex = buffer.length - 1;

	}

	private void init() throws SQLException {

		if (inited) {
			return;
		}

		inited = true;

		// With no connection, the first read reports end of stream.
		if (conn == null) {
			log.warn("connection is null.");
			endIndex = -1;
			isEndOfResultSet = true;
			return;
		}

		prep = conn.prepareStatement(querySql);
		rs = prep.executeQuery();

		buffer = new char[] {};
		currIndex = 0;
		endIndex = 0;
		isEndOfResultSet = false;

	}

}
