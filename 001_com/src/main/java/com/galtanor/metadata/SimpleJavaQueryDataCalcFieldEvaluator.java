/*
 * Evaluates one calculated-field expression against a single row of a simple Java query result and
 * appends the value to that row as a new cell. The parser is subclassed so that field references
 * resolve by column header.
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.calc.CalcExprLexer;
import com.galtanor.querydata.calc.CalcExprParser;

import java.io.StringReader;
import java.util.List;

/**
 * 对简单Java查询数据逐行求计算字段: 字段引用按列头名取本行的值, 结果追加为本行最后一格
 */
public class SimpleJavaQueryDataCalcFieldEvaluator {
	private SimpleJavaQueryDataCalcFieldEvaluator() {
	}

	public static void evaluate(final List<String> headers, final List<CellData> row, Expression exp) {
		String text = exp.getPreviewText().trim();
		CalcExprParser parser = new CalcExprParser(new CalcExprLexer(new StringReader(text))) {
			@Override
			protected Object getFieldValue(String fieldId) {
				for (int i = 0; i < headers.size() && i < row.size(); i++) {
					String h = headers.get(i);
					// A reference matches a header exactly or by a dotted suffix, so "Q1.amount"
					// matches header "amount"; the first match wins, and no match gives null.
					if (fieldId.equals(h) || fieldId.endsWith("." + h)) {
						return row.get(i).getValue();
					}
				}
				return null;
			}
		};
		parser.setExpr(text);
		Object value;
		try {
			value = parser.expr();
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e).setDetail(text);
		}
		CellData cell = new CellData();
		// Numbers become DOUBLE cells; anything else, including null, becomes a STRING cell, with
		// an empty string for null.
		if (value instanceof Number) {
			cell.setType(ValueType.DOUBLE);
			cell.setDoubleValue(((Number) value).doubleValue());
		} else {
			cell.setType(ValueType.STRING);
			cell.setStringValue(value == null ? "" : value.toString());
		}
		cell.setDisplayValue(value == null ? "" : value.toString());
		row.add(cell);
	}
}
