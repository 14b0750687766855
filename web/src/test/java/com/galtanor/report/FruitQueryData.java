package com.galtanor.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import bof.util.ValueType;

import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQueryConfig;
import com.galtanor.metadata.JavaQueryOutputField;
import com.galtanor.metadata.JavaQueryParameter;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;

/** A Java data source as a third party writes one: three fruits and their prices. */
public class FruitQueryData implements IJavaQueryData {
	private static final String[] NAMES = { "苹果", "香蕉", "橙子" };
	private static final double[] PRICES = { 5.5, 3.0, 4.25 };

	public List<JavaQueryOutputField> getOutputFields() {
		List<JavaQueryOutputField> fields = new ArrayList<JavaQueryOutputField>();
		for (String name : new String[] { "NAME", "PRICE" }) {
			JavaQueryOutputField f = new JavaQueryOutputField();
			f.setId(name);
			f.setName(name);
			f.setAlias(name);
			f.setDataType(name.equals("NAME") ? ValueType.STRING : ValueType.DOUBLE);
			fields.add(f);
		}
		return fields;
	}

	public GridData getGridData(int pageNo, int pageSize) {
		List<List<CellData>> rows = new ArrayList<List<CellData>>();
		for (int i = pageNo; i < Math.min(NAMES.length, pageNo + pageSize); i++) {
			CellData name = new CellData();
			name.setType(ValueType.STRING);
			name.setStringValue(NAMES[i]);
			CellData price = new CellData();
			price.setType(ValueType.DOUBLE);
			price.setDoubleValue(PRICES[i]);
			rows.add(Arrays.asList(name, price));
		}
		GridData data = new GridData();
		data.setStringHeaders(new ArrayList<String>(Arrays.asList("NAME", "PRICE")));
		data.setData(rows);
		return data;
	}

	public int getRowCount() {
		return NAMES.length;
	}

	public List<JavaQueryParameter> getParameters() {
		return new ArrayList<JavaQueryParameter>();
	}

	public void loadConfigs(String configs) {
	}

	public String saveConfigs() {
		return "";
	}

	public List<JavaQueryConfig> getConfigs() {
		return new ArrayList<JavaQueryConfig>();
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
