/*
 * Read-only view of a report grid: row and column counts, column headers, single cells by
 * position, and the whole table as rows of CellData.
 */
package com.galtanor.extension;

import com.galtanor.querydata.CellData;

import java.util.List;

public interface ISDKGridData {

	// 应用程序根据该方法返回的值来确定报表表体的大小
	public int getRowsCount();
	public int getColumnsCount();

	// 返回报表的列标题
	public List<String> getStringHeaders();

	// 返回指定的单元格对应的对象
	public CellData get(int row, int column);
	
	// 实现获取动态表体
	public List<List<CellData>> getData();
}
