/*
 * Sort direction of a field; OrderByList treats NONE as removing the field's sort.
 */
package com.galtanor.report;

/**
 * 排序方式
 */
public enum OrderByType {
	NONE,
	ASC,
	DESC
}
