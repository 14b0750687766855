/*
 * Serves report grids from a saved snapshot of rows, looked up by report id, instead of running
 * SQL. The rows are deserialized on first use and then shared by paging, full fetch, row counting
 * and distinct-value lookups until close() drops them. Headers, ordering and field types all come
 * from the view state's output fields, and a cell's column index is taken to be its field's
 * position in that list.
 */
package com.galtanor.querydata.store;

import bof.util.ValueType;

import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.ReportField;
import com.galtanor.util.ReportDumpHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 存档报表（STORED_REPORT）的结果：读取保存的数据快照，不再查询数据库
 */
public class ScheduledResultStore extends SQLResultStore {
	private final String reportId;
	private List<List<CellData>> rows;

	public ScheduledResultStore(String bizViewId, BusinessViewState state, String reportId) {
		super(bizViewId, state);
		this.reportId = reportId;
	}

	/**
	 * Synchronized so concurrent callers deserialize only once. A null result becomes an empty
	 * list, so a missing snapshot reads as zero rows and is not loaded again until close() clears
	 * the field.
	 */
	private synchronized List<List<CellData>> getRows() {
		if (rows == null) {
			rows = ReportDumpHelper.doDeserial(reportId);
			if (rows == null) {
				rows = new ArrayList<List<CellData>>();
			}
		}
		return rows;
	}

	private GridData newGridData(List<List<CellData>> data) {
		GridData result = new GridData();
		result.setHeaders(viewState.getOutputFields());
		result.setOrderBys(viewState.getOrderBys());
		result.setData(data);
		// The total count is the size of the whole snapshot, not of the page passed in.
		result.setTotalRowsCount(getRows().size());
		return result;
	}

	@Override
	protected GridData getGridDataInternal(int pageNum) {
		List<List<CellData>> all = getRows();
		// Computed as a long so that page number times page size cannot overflow an int; pages are
		// zero-based. Example: 20 rows per page, page 2 and 45 rows give start 40 and end 45,
		// which is five rows; a page past the end gives an empty list.
		long from = (long) getRowsPerPage() * pageNum;
		int start = (int) Math.min(from, all.size());
		int end = (int) Math.min(from + getRowsPerPage(), all.size());
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		for (List<CellData> row : all.subList(start, end)) {
			// Each row is copied into a new list, so callers may edit the returned rows without
			// changing the snapshot; the cell objects themselves are shared.
			data.add(new ArrayList<CellData>(row));
		}
		return newGridData(data);
	}

	@Override
	public GridData getGridDataFromDatabase() {
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		for (List<CellData> row : getRows()) {
			data.add(new ArrayList<CellData>(row));
		}
		return newGridData(data);
	}

	@Override
	public GridData explain() {
		GridData result = new GridData();
		result.setStringHeaders(new ArrayList<String>(Collections.singletonList("Result:")));
		CellData cell = new CellData();
		cell.setStringValue("存档报表的数据快照:" + reportId);
		cell.setDisplayValue(cell.getStringValue());
		List<CellData> row = new ArrayList<CellData>();
		row.add(cell);
		result.getData().add(row);
		return result;
	}

	@Override
	public Set<String> getFieldNamesBySql() {
		return getFieldsBySql().keySet();
	}

	@Override
	public List<ValueType> getFieldTypesBySql() {
		return new ArrayList<ValueType>(getFieldsBySql().values());
	}

	@Override
	public Map<String, ValueType> getFieldsBySql() {
		Map<String, ValueType> ret = new LinkedHashMap<String, ValueType>();
		for (ReportField field : viewState.getOutputFields()) {
			ret.put(field.getName(), field.getDataType());
		}
		return ret;
	}

	@Override
	public List<CellData> getDistinctValue(String reportFieldId, int maxLength) {
		List<ReportField> fields = viewState.getOutputFields();
		int col = -1;
		for (int i = 0; i < fields.size(); i++) {
			// The loop does not stop at a match, so if several fields share the id, the last one's
			// column is used.
			if (fields.get(i).getId().equals(reportFieldId)) {
				col = i;
			}
		}
		Set<CellData> values = new LinkedHashSet<CellData>();
		if (col >= 0) {
			for (List<CellData> row : getRows()) {
				// At most maxLength+1 distinct values are gathered, one more than asked, so the
				// step below can tell whether more exist. Example: maxLength 3 and distinct
				// a,b,c,d,e give a,b,c,d, which becomes a,b,c plus the "more" marker.
				if (maxLength >= 1 && values.size() > maxLength) {
					break;
				}
				values.add(row.get(col));
			}
		}
		List<CellData> ret = new ArrayList<CellData>(values);
		if (maxLength >= 1 && ret.size() > maxLength) {
			CellData more = new CellData();
			more.setStringValue("更多……");
			more.setDisplayValue("更多……");
			ret.set(maxLength, more);
			ret = ret.subList(0, maxLength + 1);
		}
		return ret;
	}

	@Override
	public synchronized void close() {
		rows = null;
	}

	@Override
	public int getAllDataRowCount() {
		return getRows().size();
	}

	@Override
	public boolean isTooMuchRows() {
		return false;
	}

	@Override
	public String getExecuteSql() {
		return null;
	}
}
