/*
 * Walks the result set forward once, building one CellData per report field for each row. Each
 * cell gets a typed value and a display string from a single shared DataFormatBO, and the GridData
 * gets the field list as headers.
 */
package com.galtanor.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.metadata.DataFormatBO;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.ReportField;

/**
 * 把结果集读成表格数据：第i个报表字段取第i+1列，按字段的数据类型取值、按其数据格式显示。
 */
public class GridDataUtil {

	public static GridData resultSetToGridData(ResultSet rs, List<ReportField> fields, String charset, int maxRow)
			throws SQLException {
		GridData data = new GridData();
		List<List<CellData>> rows = new ArrayList<List<CellData>>();
		data.setData(rows);
		data.setHeaders(fields);
		DataFormatBO format = new DataFormatBO();
		// The limit is checked before rs.next, so the cursor never moves past the last kept row;
		// maxRow 0 reads nothing and any negative value reads all rows.
		while ((maxRow < 0 || rows.size() < maxRow) && rs.next()) {
			List<CellData> row = new ArrayList<CellData>();
			for (int i = 0; i < fields.size(); i++) {
				ReportField field = fields.get(i);
				String fmt = field.getDataFormat();
				CellData c = new CellData();
				switch (field.getDataType()) {
				case INTEGER:
					c.setIntValue(rs.getInt(i + 1));
					c.setDisplayValue(format.formatInteger(c.getIntValue(), fmt));
					break;
				case DOUBLE:
					c.setDoubleValue(rs.getDouble(i + 1));
					c.setDisplayValue(format.formatDouble(c.getDoubleValue(), fmt));
					break;
				case DATE:
					c.setDateValue(ValueType.DATE, rs.getDate(i + 1));
					break;
				case TIME:
					c.setDateValue(ValueType.TIME, rs.getTime(i + 1));
					break;
				case DATETIME:
					c.setDateValue(ValueType.DATETIME, rs.getTimestamp(i + 1));
					break;
				default:
					// String columns are recoded from the given charset before formatting.
					c.setStringValue(StringUtil.changeCharsetFrom(rs.getString(i + 1), charset));
					c.setDisplayValue(format.formatString(c.getStringValue(), fmt));
					break;
				}
				// wasNull reports on the getter just called in the switch, so this check must stay
				// directly after it; a SQL NULL also clears any display text set above.
				if (rs.wasNull()) {
					c.setNull(true);
					c.setDisplayValue("");
				} else if (c.getType() == ValueType.DATE) {
					c.setDisplayValue(format.formatDate(c.getDateValue(), fmt));
				} else if (c.getType() == ValueType.TIME) {
					c.setDisplayValue(format.formatTime(c.getDateValue(), fmt));
				} else if (c.getType() == ValueType.DATETIME) {
					c.setDisplayValue(format.formatTimestamp(c.getDateValue(), fmt));
				}
				row.add(c);
			}
			rows.add(row);
		}
		return data;
	}
}
