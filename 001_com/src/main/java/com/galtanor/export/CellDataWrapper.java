/*
 * Wraps one CellData with its row and column span and a visibility flag, so merged regions can be
 * laid out. A cell covered by a merge is kept but marked invisible.
 */
package com.galtanor.export;

import com.galtanor.querydata.CellData;

/**
 * 单元格数据包装类，携带Span信息
 * 
 */
class CellDataWrapper {

	/**
	 * 当前是否显示<br>
	 * true显示<br>
	 * false因为合并单元格而隐藏
	 */
	private boolean visible;

	/**
	 * span信息
	 */
	private int rowSpan;
	private int colSpan;

	/**
	 * 实际的数据
	 */
	private CellData cellData;

	/**
	 * The default is an ordinary cell: span 1 by 1 and visible.
	 */
	public CellDataWrapper(CellData cellData) {
		this(cellData, 1, 1, true);
	}

	public CellDataWrapper(CellData cellData, int rowSpan, int colSpan,
			boolean visible) {
		this.cellData = cellData;
		this.rowSpan = rowSpan;
		this.colSpan = colSpan;
		this.visible = visible;
	}

	public CellData getCellData() {
		return cellData;
	}

	public void setCellData(CellData cellData) {
		this.cellData = cellData;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}
}
