/*
 * Exports views with calculated fields to CSV and checks the text line by line. The first test
 * adds a unit price computed as amount over quantity outside the database, then adds category
 * subtotals and a grand total of the quantity. The second test turns chosen values into nulls with
 * nullif and checks that they come out as empty fields.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.web.Fixture;
import bof.web.WebSession;

public class CsvExportTest {

	@Test
	public void exportsCalculatedFieldByTheCalcGrammarWithSubtotals() throws Exception {
		WebSession s = new WebSession();
		JSONArray created = (JSONArray) s.call("BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false);
		String bv = created.getString(0);
		// a calculated field that the database is not asked to compute
		String price = (String) s.call("BusinessViewService", "createBusinessViewCalcField", bv, "PRICE", "单价", "DOUBLE", "", "",
				"^C_FIELD.sales.PUBLIC.SALES.AMOUNT^ / ^C_FIELD.sales.PUBLIC.SALES.QTY^", "", "", false);
		List<String> fields = new ArrayList<String>();
		for (String f : new String[] { "CATEGORY", "PRODUCT", "QTY", "AMOUNT" }) {
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		}
		// The calculated field's id is added last, so the price becomes the fifth CSV column.
		fields.add(price);
		s.call("BusinessViewService", "updateSelectFields", bv, created.getJSONObject(1).getString("id"), fields);
		String viewId = (String) s.call("BusinessViewService", "saveAs", bv, "DEFAULT_TREENODE", "calcview", "计算视图", "");
		String clientId = ((JSONObject) s.call("ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");
		s.call("ClientReportService", "getReportData", clientId, 0);

		String[] lines = new String(s.export(clientId, "CSV", "delimiter=,"), "UTF-8").split("\r?\n");
		// Nine lines: the header and eight sales rows.
		assertEquals(9, lines.length);
		assertEquals("类别,产品,数量,金额,单价", lines[0]);
		assertEquals("水果,苹果,10,100.5,10.05", lines[1]);
		assertEquals("水果,香蕉,5,40.0,8.0", lines[2]);
		assertEquals("蔬菜,土豆,30,45.0,1.5", lines[7]);

		String category = ExportServletTest.fieldId(s, clientId, "类别");
		String qty = ExportServletTest.fieldId(s, clientId, "数量");
		// Subtotals group on the category and sum only the quantity, keeping the detail rows; the
		// two descriptions label the subtotal and total rows.
		s.call("ClientReportService", "updateSubtotalSetting", clientId, JSONObject.fromString("{\"XAxis\":[\"" + category
				+ "\"],\"YAxis\":[{\"id\":\"" + qty + "\",\"type\":\"SUM\"}],\"subtotal\":true,\"total\":true,\"showdetail\":true,"
				+ "\"subtotalDesc\":\"小计\",\"totalDesc\":\"合计\"}"));
		lines = new String(s.export(clientId, "CSV", "delimiter=,"), "UTF-8").split("\r?\n");
		// Twelve lines: the header, eight detail rows, two subtotals and one total. The four fruit
		// rows sum to 26, the vegetable rows to 69, and 26 + 69 = 95 is the grand total.
		assertEquals(12, lines.length);
		// A subtotal row writes the group value followed by the description and leaves the columns
		// that are not summed empty.
		assertEquals("水果 小计,,26,,", lines[5]);
		assertEquals("蔬菜,白菜,20,60.0,3.0", lines[6]);
		assertEquals("蔬菜 小计,,69,,", lines[10]);
		assertEquals("合计,,95,,", lines[11]);
	}

	@Test
	public void writesANullNumberAsAnEmptyRawField() throws Exception {
		WebSession s = new WebSession();
		JSONArray created = (JSONArray) s.call("BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false);
		String bv = created.getString(0);
		List<String> fields = new ArrayList<String>();
		fields.add("FIELD.sales.PUBLIC.SALES.PRODUCT");
		// nullif turns a quantity of 5 into null, and the amount field below does the same for
		// 40.0; both values belong to the banana row.
		fields.add((String) s.call("BusinessViewService", "createBusinessViewCalcField", bv, "NQTY", "数量", "INTEGER", "", "",
				"nullif(^C_FIELD.sales.PUBLIC.SALES.QTY^, 5)", "", "", true));
		fields.add((String) s.call("BusinessViewService", "createBusinessViewCalcField", bv, "NAMOUNT", "金额", "DOUBLE", "", "",
				"nullif(^C_FIELD.sales.PUBLIC.SALES.AMOUNT^, 40.0)", "", "", true));
		s.call("BusinessViewService", "updateSelectFields", bv, created.getJSONObject(1).getString("id"), fields);
		String viewId = (String) s.call("BusinessViewService", "saveAs", bv, "DEFAULT_TREENODE", "nullview", "空值视图", "");
		String clientId = ((JSONObject) s.call("ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");
		String[] lines = new String(s.export(clientId, "CSV", "delimiter=,"), "UTF-8").split("\r?\n");
		assertEquals("苹果,10,100.5", lines[1]);
		// Both nulls come out as empty fields, not as text or zero.
		assertEquals("香蕉,,", lines[2]);
	}
}
