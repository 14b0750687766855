/*
 * A plain holder of a cell's span count, its row-span-change flag and its hidden flag.
 */
package com.galtanor.export;

/**
 * 单元格样式定义
 */
class CellProp {
	/**
	 * 被合并的列数
	 */
	int span;
	/**
	 * 是否是rowspan的变化
	 */
	boolean rowSpanChange;
	/**
	 * 是否隐藏，true隐藏，false显示
	 */
	boolean hidder;

	CellProp(int span, boolean rowSpanChange, boolean hidder) {
		this.span = span;
		this.rowSpanChange = rowSpanChange;
		this.hidder = hidder;
	}
}
