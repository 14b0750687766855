/*
 * Base for stores that run a report's query and return its results page by page. A store keeps the
 * business view id and the view state; rows per page and the retrieve-count setting live in that
 * state. The view itself is looked up by id on each getView call. Subclasses supply the data
 * access through the abstract methods and getGridDataInternal. cancenQuery cancels whatever
 * statement is held in runningStat, and closeDBObject releases the JDBC objects.
 */
package com.galtanor.querydata.store;

import bof.util.ValueType;

import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.BusinessViewState;
import com.galtanor.statemanager.MetaDataRuntimeContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报表查询结果的存储：按业务视图与查询状态取分页数据
 */
public abstract class SQLResultStore {
	protected String bizViewId;
	protected BusinessViewState viewState;
	/** 数据总行数，-1表示尚未计算 */
	protected int dataRows = -1;
	/** 最近一次装载或计数得到的行数 */
	protected int rowsCount;
	/** 正在执行的语句，用于取消查询 */
	protected Statement runningStat;

	public SQLResultStore(String bizViewId, BusinessViewState state) {
		this.bizViewId = bizViewId;
		this.viewState = state;
	}

	public BusinessViewBO getView() {
		return MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
	}

	public GridData getGridData(int pageNum) {
		// Public entry point that only delegates to the subclass's page loader.
		return getGridDataInternal(pageNum);
	}

	protected abstract GridData getGridDataInternal(int pageNum);

	public int getRowsPerPage() {
		return viewState.getRowsPerPage();
	}

	public void setRowsPerPage(int rowsPerPage) {
		viewState.setRowsPerPage(rowsPerPage);
	}

	public BusinessViewState getViewState() {
		return viewState;
	}

	public BusinessViewState getBusinessViewState() {
		return viewState;
	}

	public int getRetrieveCountSettingValue() {
		return viewState.getRetrieveCountSettingValue();
	}

	public void cancenQuery() throws SQLException {
		// Reading the field once keeps the null check and the cancel on the same statement, even
		// if the field changes in between. If no statement is held, nothing happens.
		Statement stat = runningStat;
		if (stat != null) {
			stat.cancel();
		}
	}

	public abstract GridData explain();

	public abstract Set<String> getFieldNamesBySql();

	public abstract List<ValueType> getFieldTypesBySql();

	public abstract Map<String, ValueType> getFieldsBySql();

	public abstract GridData getGridDataFromDatabase();

	public abstract List<CellData> getDistinctValue(String reportFieldId, int maxLength);

	public abstract void close();

	public abstract int getAllDataRowCount();

	public abstract boolean isTooMuchRows();

	public abstract String getExecuteSql();

	/**
	 * 关闭结果集、语句与连接，参数可为null；手动提交的连接先提交并恢复自动提交，再关闭（归还连接池）
	 */
	protected void closeDBObject(ResultSet rs, Statement stat, Connection conn) {
		// Each close has its own catch, so a failure on one object still lets the later ones
		// close.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			// ignore
		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
			// ignore
		}
		if (conn == null) {
			return;
		}
		try {
			// On a manual-commit connection, open work is committed and auto-commit is restored
			// before closing. Any failure here is ignored, and the finally block still closes the
			// connection.
			if (conn.getMetaData().supportsTransactions() && !conn.getAutoCommit()) {
				conn.commit();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			// ignore
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}
}
