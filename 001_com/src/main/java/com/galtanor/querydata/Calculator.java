/*
 * Evaluates calculated fields that are not computed in SQL, one row at a time, and writes the
 * results back into the grid cells. calculate walks each output column whose field has such an
 * expression and parses that expression for each row through CalcExprParser. The parser calls back
 * getFieldValue to read other columns of the row being processed. Outside calculate, getFieldValue
 * reads the row given by setRow, loading and caching that row's page from the result store.
 */
package com.galtanor.querydata;

import bof.util.ValueType;

import com.galtanor.expression.Expression;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessAttributeBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.querydata.calc.CalcExprLexer;
import com.galtanor.querydata.calc.CalcExprParser;
import com.galtanor.querydata.store.SQLResultStore;
import com.galtanor.report.ReportField;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 计算不在SQL中生成的计算字段：按字段表达式逐行求值，字段引用取同一行中对应列的值
 */
public class Calculator {
	private static final Logger log = Logger.getLogger(Calculator.class);

	private SQLResultStore store;
	private int row;
	private List<ReportField> headers;
	/**
	 * Row being evaluated during calculate. When it is null, getFieldValue falls back to the row
	 * number and the cached page.
	 */
	private List<CellData> currentRow;
	private GridData page;
	private int pageNum = -1;

	public void setResultStore(SQLResultStore store) {
		this.store = store;
		this.page = null;
		// Dropping the cached page makes the next lookup load from the new store.
		this.pageNum = -1;
	}

	/**
	 * 设置当前行（结果中的行号，从0起）
	 */
	public void setRow(int row) {
		this.row = row;
	}

	/**
	 * 计算一页数据中的计算字段，结果写回该页的单元格
	 */
	public void calculate(SQLResultStore store, int pageNum, GridData result) {
		this.store = store;
		this.page = result;
		// Keeping this page as the cached one means a later setRow into the same page reads these
		// values without reloading.
		this.pageNum = pageNum;
		this.headers = store.getViewState().getOutputFields();
		DataFormatBO format = new DataFormatBO();
		for (int col = 0; col < headers.size(); col++) {
			Expression expr = getCalcExpression(headers.get(col));
			if (expr == null) {
				continue;
			}
			// The preview text is parsed again for every row, and an expression that fails on one
			// row still runs for the next.
			String text = expr.getPreviewText().trim();
			for (List<CellData> data : result.getData()) {
				currentRow = data;
				Object value;
				try {
					value = evaluate(text);
				} catch (Exception e) {
					log.error("计算字段出错:" + text, e);
					// An empty string is what fillCell treats as null, so the failed cell is shown
					// blank.
					value = "";
				}
				fillCell(data.get(col), headers.get(col), value, format);
			}
		}
		// Cleared so that later getFieldValue calls go back to the row-number lookup.
		currentRow = null;
	}

	/**
	 * 字段在当前行的值；报表中没有该字段时为null
	 */
	public Object getFieldValue(String fieldId) throws SQLException {
		List<CellData> data = currentRow;
		if (data == null) {
			int rowsPerPage = store.getRowsPerPage();
			// Example: with 50 rows per page, row 120 is on page 2 at index 20.
			int p = row / rowsPerPage;
			if (page == null || p != pageNum) {
				page = store.getGridData(p);
				pageNum = p;
			}
			headers = store.getViewState().getOutputFields();
			int index = row % rowsPerPage;
			// A row past the end of a short last page has no values.
			if (index >= page.getData().size()) {
				return null;
			}
			data = page.getData().get(index);
		}
		for (int i = 0; i < headers.size() && i < data.size(); i++) {
			ReportField field = headers.get(i);
			BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
			// A field matches by its report field id or by the id its business-view field refers
			// to. The first matching column wins.
			if (fieldId.equals(field.getId()) || (bvField != null && fieldId.equals(bvField.getReferencedFieldId()))) {
				return data.get(i).getValue();
			}
		}
		return null;
	}

	private Object evaluate(String text) throws Exception {
		CalcExprParser parser = new CalcExprParser(new CalcExprLexer(new StringReader(text)));
		parser.setCalculator(this);
		parser.setExpr(text);
		return parser.expr();
	}

	/**
	 * 不在SQL中生成的计算字段的表达式，其他字段为null
	 */
	private static Expression getCalcExpression(ReportField field) {
		BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
		AbstractFieldBO inner = bvField == null ? null : bvField.getReferencedField();
		// Each of the three field kinds counts only when its build-SQL flag is off. Any other
		// field, or one without a business-view field, yields null and is skipped.
		if (inner instanceof BusinessViewCalcFieldBO && !((BusinessViewCalcFieldBO) inner).isBuildSql()) {
			return ((BusinessViewCalcFieldBO) inner).getExpression();
		} else if (inner instanceof CalcFieldBO && !((CalcFieldBO) inner).getIsBuildSql()) {
			return ((CalcFieldBO) inner).getExpression();
		} else if (inner instanceof BusinessAttributeBO && !((BusinessAttributeBO) inner).getIsBuildSql()) {
			return ((BusinessAttributeBO) inner).getExpression();
		}
		return null;
	}

	private static void fillCell(CellData cell, ReportField field, Object value, DataFormatBO format) {
		String fmt = field.getDataFormat();
		if (value == null || "".equals(value)) {
			cell.setNull(true);
			cell.setDisplayValue("");
			return;
		}
		cell.setNull(false);
		ValueType type = field.getDataType();
		// An integer column rounds the result with Math.round, so 2.5 is stored as 3 and -2.5 as
		// -2.
		if (value instanceof Number && type == ValueType.INTEGER) {
			cell.setIntValue((int) Math.round(((Number) value).doubleValue()));
			cell.setDisplayValue(format.formatInteger(cell.getIntValue(), fmt));
		} else if (value instanceof Number) {
			cell.setDoubleValue(((Number) value).doubleValue());
			cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), fmt));
		} else {
			cell.setStringValue(value.toString());
			cell.setDisplayValue(format.formatString(cell.getStringValue(), fmt));
		}
	}
}
