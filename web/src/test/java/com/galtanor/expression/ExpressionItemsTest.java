/*
 * Checks the markers a business-view where expression can hold by saving views over the SALES
 * table and reading the rows a report returns. The helper run builds, saves and closes a view with
 * a calculated field and any where clause, opens it as a report and returns its row data. text
 * flattens one row into space-separated display values for comparison. The tests cover filters,
 * field comparisons and functions together; raw SQL views; user properties; and a function that
 * needs a report executor set by system property. They also cover a sub-query and the error codes
 * for unknown or badly called functions and properties.
 */
package com.galtanor.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class ExpressionItemsTest {

	/**
	 * Saves a business view over SALES (REGION, PRODUCT, QTY and the calculated field QTY*2) with the
	 * where expression, opens a report over it and returns the report's rows.
	 */
	static JSONArray run(ClientConnector c, String name, String where) {
		// The reply holds the editing client id at index 0 and the default query, with its id, at
		// index 1.
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		String clientId = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		// Creates QTY2 as twice QTY; its returned id joins the select list, so each row ends with
		// the doubled quantity.
		String calc = (String) c.remoteInvoke("BusinessViewService", "createBusinessViewCalcField", new Object[] { clientId, "QTY2", "双倍数量", "INTEGER", "", "",
				"^C_FIELD.sales.PUBLIC.SALES.QTY^*2", "false", "NO", true }).getResult();
		List<String> fields = new ArrayList<String>();
		for (String f : new String[] { "REGION", "PRODUCT", "QTY" }) {
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		}
		fields.add(calc);
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { clientId, queryId, fields });
		c.remoteInvoke("BusinessViewService", "setWhereExpression", new Object[] { clientId, queryId, where });
		String viewId = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { clientId, "DEFAULT_TREENODE", name, name, "" }).getResult();
		// The editing view is closed once saved; the report then opens the saved view by its id
		// with the MEM. prefix.
		c.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[] { clientId });
		JSONObject view = (JSONObject) c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + viewId }).getResult();
		return (JSONArray) c.remoteInvoke("ClientReportService", "getReportDataWS", new Object[] { view.getString("clientId"), 0 }).getResult();
	}

	@Test
	public void filterFieldFunctionsAndCalcFieldInView() throws Exception {
		ClientConnector c = Fixture.sales();
		String filterId = (String) c.remoteInvoke("FilterService", "createFilter", new Object[] { "DEFAULT_TREENODE", Fixture.DATA_SOURCE, "", "fruit", "水果", "", "LOCAL", "CATEGORY = '水果'" }).getResult();
		// The session id is read reflectively from the connector's private sessionCookie field,
		// with the JSESSIONID= prefix stripped, so the GetCookie comparison in the where clause
		// holds.
		Field f = ClientConnector.class.getDeclaredField("sessionCookie");
		f.setAccessible(true);
		String session = ((String) f.get(c)).substring("JSESSIONID=".length());
		// The filter (CATEGORY = 水果) and the region limit cut the rows. The missing request
		// attribute resolves to nothing inside the quoted literal, so that test becomes 'x' = 'x'.
		JSONArray rows = run(c, "funcview", "^I_" + filterId + "^ and ^C_FIELD.sales.PUBLIC.SALES.REGION^ = '华北' and ^F_GetCookie('JSESSIONID') = '" + session
				+ "' and 'x^F_GetRequestAttribute('nothere')' = 'x'");
		assertEquals(2, rows.length());
		// Columns are region, product, QTY and QTY2, so 8 is doubled to 16 and, in the next row, 3
		// to 6.
		assertEquals("华北 苹果 8 16", text(rows.getJSONArray(0)));
		assertEquals("华北 橙子 3 6", text(rows.getJSONArray(1)));
	}

	@Test
	public void rawSqlViewUserPropertyAndReportExecutorInView() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, true }).getResult();
		String clientId = created.getString(0);
		// A raw SQL view listing products with QTY above 9.
		c.remoteInvoke("BusinessViewService", "createRawSqlQuery", new Object[] { clientId, "select PRODUCT from SALES where QTY > 9" });
		String rawView = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { clientId, "DEFAULT_TREENODE", "rawview", "原生", "" }).getResult();
		c.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[] { clientId });
		// The user property bigqty is written straight into the t_userproperty table of the
		// repository database, located through the galtanor.repository system property; its
		// expression lists products with QTY of 20 or more.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
		Statement st = conn.createStatement();
		st.execute("insert into t_userproperty (c_id, c_name, c_alias, c_desc, c_expression, c_dsid, c_datatype) values "
				+ "('UP.bigqty', 'bigqty', '大数量产品', '', 'select PRODUCT from SALES where QTY >= 20', 'DS.sales', 'STRING')");
		st.close();
		conn.close();
		// ^T_ embeds the raw view, ^A_ the user property, and ^F_GetParentCellValue a function
		// whose result must equal the region.
		String where = "^C_FIELD.sales.PUBLIC.SALES.PRODUCT^ in (^T_" + rawView + "^) and ^C_FIELD.sales.PUBLIC.SALES.PRODUCT^ in (^A_bigqty^)"
				+ " and ^C_FIELD.sales.PUBLIC.SALES.REGION^ = ^F_GetParentCellValue('华', '北')";
		try {
			// With no executor configured the function cannot start, so run must throw
			// FUNCTION_CANNOT_INIT.
			run(c, "noexecutor", where);
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("FUNCTION_CANNOT_INIT"));
		}
		// JoinExecutor joins its trimmed arguments with quotes removed, so ('华', '北') yields 华北.
		System.setProperty("MANAGEREPORT_EXECUTOR", JoinExecutor.class.getName());
		try {
			JSONArray rows = run(c, "executorview", where);
			// The IN tests match by product name, not by the row's own quantity, so a 白菜 row with
			// 12 passes alongside 土豆 with 30.
			assertEquals(2, rows.length());
			assertEquals("华北 白菜 12 24", text(rows.getJSONArray(0)));
			assertEquals("华北 土豆 30 60", text(rows.getJSONArray(1)));
		} finally {
			// The property is cleared in finally, so later tests run without an executor whatever
			// the outcome.
			System.clearProperty("MANAGEREPORT_EXECUTOR");
		}
	}

	@Test
	public void subQueryInView() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		String clientId = created.getString(0);
		String main = created.getJSONObject(1).getString("id");
		// Adds a second query, SUB, to the same view; once limited to products with QTY of 20 or
		// more, it feeds the main query through the ^S_ marker.
		String sub = ((JSONObject) c.remoteInvoke("BusinessViewService", "createSQLQuery", new Object[] { clientId, "SUB" }).getResult()).getString("id");
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { clientId, sub, Arrays.asList("FIELD.sales.PUBLIC.SALES.PRODUCT") });
		c.remoteInvoke("BusinessViewService", "setWhereExpression", new Object[] { clientId, sub, "^C_FIELD.sales.PUBLIC.SALES.QTY^ >= 20" });
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { clientId, main, Arrays.asList("FIELD.sales.PUBLIC.SALES.REGION", "FIELD.sales.PUBLIC.SALES.PRODUCT") });
		c.remoteInvoke("BusinessViewService", "setWhereExpression", new Object[] { clientId, main, "^C_FIELD.sales.PUBLIC.SALES.PRODUCT^ in ^S_" + sub + "^" });
		String viewId = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { clientId, "DEFAULT_TREENODE", "subview", "子查询", "" }).getResult();
		JSONObject view = (JSONObject) c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + viewId }).getResult();
		JSONArray rows = (JSONArray) c.remoteInvoke("ClientReportService", "getReportDataWS", new Object[] { view.getString("clientId"), 0 }).getResult();
		// Rows hold region and product; only rows 0 and 2 are compared.
		assertEquals(4, rows.length());
		assertEquals("华东 白菜", text(rows.getJSONArray(0)));
		assertEquals("华北 土豆", text(rows.getJSONArray(2)));
	}

	/**
	 * Joins the displayValue of each cell with single spaces, so cells 华北, 苹果, 8 and 16 give "华北
	 * 苹果 8 16".
	 */
	public static String text(JSONArray row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.length(); i++) {
			sb.append(i == 0 ? "" : " ").append(row.getJSONObject(i).getString("displayValue"));
		}
		return sb.toString();
	}

	@Test
	public void unknownFunctionOrUserPropertyIsReported() throws Exception {
		ClientConnector c = Fixture.sales();
		// Each pair holds a where clause and the error code it must raise; the code also goes into
		// the view name, so each save uses its own name.
		String[][] cases = { { "^F_NoSuchFunction('a') = 1", "FUNCTION_CANNOT_INIT" }, { "^A_nosuchprop^ = 'x'", "USER_PROPERTY_NOT_EXIST" },
				{ "^F_GetCookie(1, 2) = 'x'", "FUNCTION_PARAM_NOT_COMPATIBLE" } };
		for (String[] each : cases) {
			try {
				run(c, "bad" + each[1], each[0]);
				// Reached only if run does not throw; the message names the failing clause.
				fail(each[0]);
			} catch (RemoteException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(each[1]));
			}
		}
	}
}
