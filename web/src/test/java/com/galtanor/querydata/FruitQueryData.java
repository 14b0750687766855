/*
 * Serves a fixed table of five fruits and their stock counts as a Java query, with FRUIT as a
 * string field and STOCK as an integer. The two arrays are read by index, so entry i of NAMES
 * pairs with entry i of STOCK. getGridData cuts a window out of them by row offset. Parameter,
 * config and lifecycle methods are empty, so the rows never depend on settings.
 */
package com.galtanor.querydata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQueryConfig;
import com.galtanor.metadata.JavaQueryOutputField;
import com.galtanor.metadata.JavaQueryParameter;
import bof.util.ValueType;

/**
 * A Java query data source for the tests: five fruits and their stock, paged by row offset.
 */
public class FruitQueryData implements IJavaQueryData {

	private static final String[] NAMES = { "苹果", "香蕉", "橙子", "梨", "桃" };
	private static final int[] STOCK = { 10, 20, 30, 40, 50 };

	public List<JavaQueryOutputField> getOutputFields() {
		List<JavaQueryOutputField> fields = new ArrayList<JavaQueryOutputField>();
		for (String name : new String[] { "FRUIT", "STOCK" }) {
			JavaQueryOutputField f = new JavaQueryOutputField();
			f.setId(name);
			f.setName(name);
			f.setAlias(name);
			f.setDataType(name.equals("FRUIT") ? ValueType.STRING : ValueType.INTEGER);
			fields.add(f);
		}
		return fields;
	}

	/**
	 * Returns rows from index from up to from+count, stopping at the end of the arrays: from=3,
	 * count=5 gives the rows for indexes 3 and 4, and a from of 5 or more gives a grid with
	 * headers and no rows.
	 */
	public GridData getGridData(int from, int count) {
		GridData grid = new GridData();
		grid.setStringHeaders(new ArrayList<String>(Arrays.asList("FRUIT", "STOCK")));
		List<List<CellData>> rows = new ArrayList<List<CellData>>();
		for (int i = from; i < NAMES.length && i < from + count; i++) {
			CellData name = new CellData();
			name.setStringValue(NAMES[i]);
			CellData stock = new CellData();
			stock.setIntValue(STOCK[i]);
			rows.add(new ArrayList<CellData>(Arrays.asList(name, stock)));
		}
		grid.setData(rows);
		return grid;
	}

	/**
	 * The total stays at five whatever window was asked for, which is what lets callers compute
	 * page counts.
	 */
	public int getRowCount() {
		return NAMES.length;
	}

	/**
	 * No parameters are declared, so the view built over this define has nothing to bind.
	 */
	public List<JavaQueryParameter> getParameters() {
		return new ArrayList<JavaQueryParameter>();
	}

	public List<JavaQueryConfig> getConfigs() {
		return new ArrayList<JavaQueryConfig>();
	}

	public void loadConfigs(String configs) {
	}

	public String saveConfigs() {
		return "";
	}

	public void setConfigValue(String name, String value) {
	}

	public void setConfigValues(Map<String, String> configs) {
	}

	public void init() {
	}

	public void setParameterValue(String name, String operator, String value) {
	}

	public void close() {
	}
}
