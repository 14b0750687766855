package com.galtanor.querydata;

import java.util.List;

import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQueryOutputField;
import bof.util.ValueType;

/**
 * The fruits as a simple Java query: the store pages, sorts and aggregates them itself. A third field, PICKED, holds a
 * date for the first fruit and none for the others.
 */
public class SimpleFruitQueryData extends FruitQueryData implements IJavaQueryData.ISimpleData {

	public List<JavaQueryOutputField> getOutputFields() {
		List<JavaQueryOutputField> fields = super.getOutputFields();
		JavaQueryOutputField f = new JavaQueryOutputField();
		f.setId("PICKED");
		f.setName("PICKED");
		f.setAlias("PICKED");
		f.setDataType(ValueType.DATE);
		fields.add(f);
		return fields;
	}

	public GridData getGridData(int from, int count) {
		GridData grid = super.getGridData(from, count);
		grid.getStringHeaders().add("PICKED");
		for (List<CellData> row : grid.getData()) {
			CellData picked = new CellData();
			picked.setDateValue(ValueType.DATE, row.get(0).getStringValue().equals("苹果") ? java.sql.Date.valueOf("2026-01-05") : null);
			row.add(picked);
		}
		return grid;
	}
}
