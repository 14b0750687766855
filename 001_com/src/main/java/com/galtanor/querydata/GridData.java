/*
 * Holds one page of report data: the report fields used as columns, their string titles, the rows
 * of cells, the sort order and the warnings hit per row. setHeaders derives the string titles from
 * the fields' aliases, while setStringHeaders sets titles without fields. When fields are set,
 * getColumnsCount takes the longer of the two lists.
 */
package com.galtanor.querydata;

import com.galtanor.extension.ISDKGridData;
import com.galtanor.report.OrderBy;
import com.galtanor.report.ReportField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表一页的数据：列标题、行数据、排序与预警信息
 */
public class GridData implements ISDKGridData {
	private List<ReportField> headers;
	private List<String> stringHeaders = new ArrayList<String>();
	private List<OrderBy> orderBys;
	private List<List<CellData>> data = new ArrayList<List<CellData>>();
	/**
	 * Maps a row index to its comma-separated warning ids.
	 */
	private Map<Integer, String> warnings = new HashMap<Integer, String>();
	/**
	 * Stays at Integer.MAX_VALUE until setTotalRowsCount is called.
	 */
	private int totalRowsCount = Integer.MAX_VALUE;

	public GridData() {
	}

	public List<ReportField> getHeaders() {
		return headers;
	}

	/**
	 * 设置报表字段列标题，字符串标题随之取各字段的别名
	 */
	public void setHeaders(List<ReportField> headers) {
		this.headers = headers;
		// A null list leaves the previous string titles in place.
		if (headers != null) {
			stringHeaders = new ArrayList<String>();
			for (ReportField field : headers) {
				stringHeaders.add(field.getAlias());
			}
		}
	}

	public List<String> getStringHeaders() {
		return stringHeaders;
	}

	public void setStringHeaders(List<String> stringHeaders) {
		this.stringHeaders = stringHeaders;
	}

	public List<OrderBy> getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(List<OrderBy> orderBys) {
		this.orderBys = orderBys;
	}

	public List<List<CellData>> getData() {
		return data;
	}

	public void setData(List<List<CellData>> data) {
		this.data = data;
	}

	public int getRowsCount() {
		return data.size();
	}

	public int getColumnsCount() {
		if (headers != null && headers.size() > stringHeaders.size()) {
			return headers.size();
		}
		return stringHeaders.size();
	}

	public CellData get(int row, int column) {
		// There are no bounds checks: a row or column out of range throws
		// IndexOutOfBoundsException.
		return data.get(row).get(column);
	}

	public int getTotalRowsCount() {
		return totalRowsCount;
	}

	public void setTotalRowsCount(int totalRowsCount) {
		this.totalRowsCount = totalRowsCount;
	}

	public Map<Integer, String> getWarnings() {
		return warnings;
	}

	/**
	 * 记录某行命中的预警，同一行的多个预警id以逗号分隔
	 */
	public void setWarning(int rowIndex, String warningId) {
		String old = warnings.get(rowIndex);
		// Example: setting W1 and then W2 on row 4 stores "W1,W2". A repeated id is appended
		// again.
		warnings.put(rowIndex, old == null ? warningId : old + "," + warningId);
	}
}
