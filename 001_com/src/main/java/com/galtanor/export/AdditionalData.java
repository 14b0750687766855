/*
 * Holds one fixed or tail template cell: its position, its kind and its text.
 */
package com.galtanor.export;

/**
 * 模板定义中额外的数据
 */
class AdditionalData {
	/**
	 * 行，从0开始
	 */
	int row;
	/**
	 * 列，从0开始
	 */
	short col;
	CellDataType cellDataType;
	String value;

}
