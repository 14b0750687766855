/*
 * Tests passing values from one report session to another. A column jump copies an aggregated
 * source column into each matching destination row, and chosen row values reach the destination
 * through a temporary table. The future-based fetch calls need prepareData to run first. A report
 * without parameters must answer parameter calls with empty lists, nulls or a not-exist error.
 */
package com.galtanor.client.simplereport;

import static com.galtanor.client.simplereport.ClientReportServiceTest.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

public class ReportTransmitTest {

	@Test
	public void columnJumpAddsSourceValues() throws Exception {
		ClientConnector c = Fixture.sales();
		String src = open(c);
		List<String> f = fields(c, src);
		call(c, "removeAllFields", src);
		call(c, "createReportField", src, f.get(1));
		call(c, "createReportField", src, f.get(3));
		call(c, "setFieldAggregate", src, f.get(3), "SUM");
		String dest = open(c);
		List<List<String>> transmit = new ArrayList<List<String>>();
		transmit.add(Arrays.asList(f.get(3), "类别数量"));
		// Linked on CATEGORY, each destination row gains a seventh column, its category's summed
		// quantity: 26 for the first category, 69 for the second.
		call(c, "saveColJumpData", src, dest, Arrays.asList(f.get(1)), Arrays.asList(f.get(1)), transmit);
		JSONArray data = (JSONArray) call(c, "getReportData", dest, 0);
		JSONArray r = data.getJSONArray(0);
		assertEquals(8, r.length());
		assertEquals(7, r.getJSONArray(0).length());
		assertEquals("26", r.getJSONArray(0).getString(6));
		assertEquals("69", r.getJSONArray(7).getString(6));
		assertTrue(data.getString(5).contains("类别数量"));
		// An empty list of destination link fields is rejected with PARAM_VALUE_ERROR.
		fails("PARAM_VALUE_ERROR", c, "saveColJumpData", src, dest, Arrays.asList(f.get(1)), new ArrayList<String>(), transmit);
	}

	@Test
	public void chosenRowsGoThroughTempTable() throws Exception {
		ClientConnector c = Fixture.sales();
		// The temporary table is created directly in the in-memory HSQLDB database and must exist
		// before saveChooseRowIndexs runs.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
		conn.createStatement().execute("create table GALTANOR_TMP_1 (col1 varchar(100))");
		conn.close();
		String src = open(c);
		String dest = open(c);
		// With flag 2 the chosen category is excluded, leaving the other category's four rows.
		call(c, "saveChooseRowIndexs", src, dest, Arrays.asList("水果"), 2, "类别", "类别");
		JSONArray r = rows(c, dest, 0);
		assertEquals(4, r.length());
		assertEquals("蔬菜", r.getJSONArray(0).getString(1));
		// nothing chosen: flag 2 keeps every value (another page size, so the cached result of the same SQL is not reused)
		String all = open(c);
		call(c, "setRowsPerPage", all, 10);
		call(c, "saveChooseRowIndexs", src, all, new ArrayList<String>(), 2, "类别", "类别");
		assertEquals(8, rows(c, all, 0).length());
		// A source field name the view lacks fails with the runtime-field code.
		fails("BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST", c, "saveChooseRowIndexs", src, dest, Arrays.asList("水果"), 2, "无此字段", "类别");
	}

	@Test
	public void prepareDataThenFutures() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		// prepareData has to run before the WithFuture calls; afterwards eight rows split 5 + 3 at
		// five per page.
		call(c, "prepareData", id, new ArrayList<String>(), new HashMap<String, Object>(), null);
		assertEquals(0, ((JSONArray) call(c, "setAndGetDefaultParamValuesWithFuture", id, new ArrayList<String>(), new HashMap<String, Object>())).length());
		assertEquals(8, ((Number) call(c, "getTotalRowsCountWithFuture", id, 0)).intValue());
		assertEquals(8, ((JSONArray) call(c, "getReportDataWithFuture", id, 0)).getJSONArray(0).length());
		call(c, "setRowsPerPage", id, 5);
		assertEquals(3, ((JSONArray) call(c, "getReportDataWithFuture", id, 1)).getJSONArray(0).length());
	}

	@Test
	public void parameterMistakes() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		// The sales report has no parameters, so the list is empty, refresh returns null, an
		// unknown id fails and dummySimpleReport returns null.
		assertEquals(0, ((JSONArray) call(c, "getParameterList", id)).length());
		assertNull(call(c, "refreshParameterPanel", id));
		fails("REPORT_PARAM_NOT_EXIST", c, "setParamValue", id, "no-such-param", "1", "1");
		assertNull(call(c, "dummySimpleReport", "no-such-param"));
	}
}
