/*
 * Wraps one CellData with the layout state used while writing a report as HTML. A new wrapper is
 * shown, spans one row and one column, and has no colours. This class only stores these values.
 * Keeping the spans and the hidden covered cells consistent is left to the code that merges cells.
 */
package com.galtanor.client.simplereport;

import com.galtanor.querydata.CellData;

/**
 * 生成HTML时单元格的状态：是否显示（被合并的单元格不显示）、合并的行数和列数、表头背景色和预警样式。
 */
public class CellWrapper {
	private final CellData cellData;
	private boolean show = true;
	private int rowSpan = 1;
	private int colSpan = 1;
	private String headerBackColor;
	private String warningBackColor;
	private String warningFontColor;
	private String warningFontStyle;
	private String warningFontSize;

	public CellWrapper(CellData cellData) {
		this.cellData = cellData;
	}

	public CellData getCellData() {
		return cellData;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	/**
	 * Spans only grow, by one per call, and are never reset, so a wrapper laid out a second time
	 * would keep its earlier span.
	 */
	public void incRowSpan() {
		rowSpan++;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void incColSpan() {
		colSpan++;
	}

	public String getHeaderBackColor() {
		return headerBackColor;
	}

	public void setHeaderBackColor(String headerBackColor) {
		this.headerBackColor = headerBackColor;
	}

	public String getWarningBackColor() {
		return warningBackColor;
	}

	public void setWarningBackColor(String warningBackColor) {
		this.warningBackColor = warningBackColor;
	}

	public String getWarningFontColor() {
		return warningFontColor;
	}

	public void setWarningFontColor(String warningFontColor) {
		this.warningFontColor = warningFontColor;
	}

	public String getWarningFontStyle() {
		return warningFontStyle;
	}

	public void setWarningFontStyle(String warningFontStyle) {
		this.warningFontStyle = warningFontStyle;
	}

	public String getWarningFontSize() {
		return warningFontSize;
	}

	public void setWarningFontSize(String warningFontSize) {
		this.warningFontSize = warningFontSize;
	}
}
