package com.galtanor.export;

/**
 * Says whether a template cell value is written as a formula or as plain data.
 */
enum CellDataType {
	FQ_FORMULA,
	FQ_NORMAL
}
