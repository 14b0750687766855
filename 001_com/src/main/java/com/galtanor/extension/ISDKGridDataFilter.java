/*
 * Hooks for filtering grid data, resetting paging row counts, and deciding whether one cell value
 * passes.
 */
package com.galtanor.extension;

public interface ISDKGridDataFilter {

	// 对过滤的数据进行处理
	void doFilter(ISDKGridData data);

	/**
	 * 给定一个分页参数，根据实际查询出来的数据重新设定
	 */
	int doFilterSetPageRows(int rows);
	int doFilterGetAllRows(int rows);

	// 是否过滤
	boolean accept(String id, String columnName, String word, String data);

}
