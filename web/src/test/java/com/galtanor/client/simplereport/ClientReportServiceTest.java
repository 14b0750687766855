/*
 * Tests the client report service against the sales fixture, whose view yields eight rows of six
 * fields. Each test opens a session with openQuery or createSimpleReport and passes the returned
 * clientId to every later call. The server keeps the session's fields, order, filters, paging and
 * charts between calls until closeQuery ends it. The static helpers are imported by the other
 * report test classes, so changing their signatures affects those classes too.
 */
package com.galtanor.client.simplereport;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class ClientReportServiceTest {

	/**
	 * Every call in these tests targets the same remote service; the result is returned raw and
	 * cast by the caller.
	 */
	static Object call(ClientConnector c, String m, Object... args) {
		return c.remoteInvoke("ClientReportService", m, args).getResult();
	}

	static JSONObject openView(ClientConnector c, String queryId) throws Exception {
		return (JSONObject) call(c, "openQuery", queryId);
	}

	/**
	 * Opens the fixture view by prefixing its id with MEM. and keeps only the new session's id.
	 */
	static String open(ClientConnector c) throws Exception {
		return openView(c, "MEM." + Fixture.salesView()).getString("clientId");
	}

	/** report field ids in the order REGION, CATEGORY, PRODUCT, QTY, AMOUNT, SDATE */
	static List<String> fields(ClientConnector c, String clientId) {
		// Reads the ids from the server each time, so after swapFields or removeField the list
		// shows the new order or size.
		JSONArray fs = ((JSONObject) call(c, "getReportBean", clientId)).getJSONArray("fields");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < fs.length(); i++)
			ids.add(fs.getJSONObject(i).getString("id"));
		return ids;
	}

	static JSONArray rows(ClientConnector c, String clientId, int page) {
		// Element 0 of the result holds the rows of the requested page. The tests read other
		// elements too, such as 5 for the table markup and 6 and 7 for the header and tail text.
		return ((JSONArray) call(c, "getReportData", clientId, page)).getJSONArray(0);
	}

	/**
	 * Passes only if the call throws a RemoteException whose message contains code; an empty code
	 * accepts any RemoteException. fail throws AssertionError, which the catch does not take, so a
	 * call that succeeds still fails the test.
	 */
	static void fails(String code, ClientConnector c, String m, Object... args) {
		try {
			call(c, m, args);
			fail(m + " should fail with " + code);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(code));
		}
	}

	@Test
	public void openFetchAndPage() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		JSONArray data = (JSONArray) call(c, "getReportData", id, 0);
		assertEquals(8, data.getJSONArray(0).length());
		assertEquals(6, data.getJSONArray(0).getJSONArray(0).length());
		assertTrue(data.getString(5).contains("苹果"));
		assertEquals(8, ((Number) call(c, "getTotalRows", id)).intValue());
		assertEquals(8, ((Number) call(c, "getTotalRowsCount", id, 0)).intValue());
		// Eight rows at three per page split 3, 3, 2, so page 2 holds two rows, and the last-data
		// call returns that same page.
		call(c, "setRowsPerPage", id, 3);
		assertEquals(3, rows(c, id, 0).length());
		assertEquals(2, rows(c, id, 2).length());
		assertEquals(2, ((JSONArray) call(c, "getRawLastReportData", id)).length());
		// Cancelling and clearing cached results must not end the session: page 1 still comes back
		// with three rows.
		call(c, "cancelQuery", id);
		call(c, "clearSQLResultStore", id);
		call(c, "clearInvalidateByBizViewId", Fixture.salesView());
		assertEquals(3, rows(c, id, 1).length());
		// An unknown client id fails with the same code as a session that has been closed.
		fails("REPORT_CLIENT_ERROR", c, "getReportData", "no-such-client", 0);
		call(c, "closeQuery", id);
		fails("REPORT_CLIENT_ERROR", c, "getReportData", id, 0);
	}

	@Test
	public void createAndBindToView() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = (JSONObject) call(c, "createSimpleReport");
		String id = view.getString("clientId");
		// Element 0 of the init result has one entry for each of the six fields, and element 8
		// carries the field labels; the bound report then returns all eight rows.
		JSONArray init = (JSONArray) call(c, "initFromBizViewEx", id, Fixture.salesView(), false);
		assertEquals(6, init.getJSONObject(0).length());
		assertTrue(init.getString(8).contains("数量"));
		assertEquals(8, rows(c, id, 0).length());
		String other = ((JSONObject) call(c, "createSimpleReport")).getString("clientId");
		fails("", c, "initFromBizView", other, "no-such-view", false);
	}

	@Test
	public void chooseOrderRemoveAndAggregateFields() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		List<String> f = fields(c, id);
		// Moving QTY (index 3) to the front makes the first row start with its quantity, 10.
		call(c, "swapFields", id, Arrays.asList(f.get(3), f.get(0), f.get(1), f.get(2), f.get(4), f.get(5)));
		assertEquals(f.get(3), fields(c, id).get(0));
		assertEquals("10", rows(c, id, 0).getJSONArray(0).getString(0));
		call(c, "removeField", id, f.get(5));
		assertEquals(5, rows(c, id, 0).getJSONArray(0).length());
		call(c, "removeAllFields", id);
		assertEquals(0, fields(c, id).size());
		// Rebuilt with only CATEGORY and a summed QTY, ordered by category, the report collapses
		// to two rows with sums 26 and 69; these add up to the 95 total seen in subtotalSetting.
		call(c, "createReportField", id, f.get(1));
		call(c, "createReportField", id, f.get(3));
		call(c, "setFieldAggregate", id, f.get(3), "SUM");
		call(c, "setOrderByType", id, f.get(1), "ASC");
		JSONArray r = rows(c, id, 0);
		assertEquals(2, r.length());
		assertEquals("[\"水果\",\"26\"]", r.getJSONArray(0).toString());
		assertEquals("[\"蔬菜\",\"69\"]", r.getJSONArray(1).toString());
	}

	@Test
	public void sortAndFilter() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		List<String> f = fields(c, id);
		// Ordering by QTY descending puts the largest quantity, 30, in column 3 of the first row.
		call(c, "setOrderByType", id, f.get(3), "DESC");
		assertEquals("DESC", call(c, "getOrderByType", id, f.get(3)));
		assertEquals("30", rows(c, id, 0).getJSONArray(0).getString(3));
		call(c, "setAutoCondition", id, f.get(1), "=", "水果");
		assertEquals(4, rows(c, id, 0).length());
		JSONObject cond = (JSONObject) call(c, "getAutoConditon", id, f.get(1));
		assertEquals("水果", cond.getString("value1"));
		assertEquals(1, ((JSONArray) call(c, "getAllFilterConditons", id)).length());
		// QTY must be above 4 and below 10; with the category filter still active, only two of
		// that category's four rows pass.
		JSONObject custom = new JSONObject();
		custom.put("fieldId", f.get(3));
		custom.put("operator1", ">");
		custom.put("value1", "4");
		custom.put("groupType", "AND");
		custom.put("operator2", "<");
		custom.put("value2", "10");
		assertEquals(Boolean.TRUE, call(c, "setCustomCondition", id, custom));
		assertEquals(2, rows(c, id, 0).length());
		// Removing both conditions restores all eight rows, and a filter on REGION then keeps
		// four.
		call(c, "removeAutoCondition", id, f.get(1));
		call(c, "removeAutoCondition", id, f.get(3));
		assertEquals(8, rows(c, id, 0).length());
		call(c, "addFilterCondition", id, f.get(0), "华北");
		assertEquals(4, rows(c, id, 0).length());
	}

	@Test
	public void saveOpenOverwriteCloneDelete() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		List<String> f = fields(c, id);
		call(c, "removeField", id, f.get(5));
		String rid = (String) call(c, "saveAs", id, "r1", "报表一", "d", "DEFAULT_TREENODE");
		assertEquals(Boolean.TRUE, call(c, "queryViewIsIntegrity", rid));
		assertEquals(Boolean.TRUE, call(c, "beforeExecute", rid));
		assertEquals(Boolean.FALSE, call(c, "hasExcelTemplateDefine", rid));
		// openQueryWithoutInit reads the stored bean without opening a session, and it shows the
		// five fields saved after SDATE was removed.
		assertEquals(5, ((JSONObject) call(c, "openQueryWithoutInit", rid)).getJSONObject("reportBean").getJSONArray("fields").length());
		JSONObject stored = openView(c, rid);
		String sid = stored.getString("clientId");
		assertEquals("报表一", stored.getJSONObject("reportBean").getString("alias"));
		assertEquals(5, rows(c, sid, 0).getJSONArray(0).length());
		// Removing AMOUNT in the reopened session and overwriting with description d2 leaves the
		// stored report with four fields, which the reopen below confirms.
		call(c, "removeField", sid, f.get(4));
		assertEquals(Boolean.TRUE, call(c, "overwriteQuery", sid, rid, "d2"));
		JSONObject reopened = openView(c, rid);
		assertEquals(4, rows(c, reopened.getString("clientId"), 0).getJSONArray(0).length());
		assertEquals("d2", reopened.getJSONObject("reportBean").getString("desc"));
		assertEquals(4, ((JSONArray) call(c, "getReportFieldsById", rid)).length());
		String cid = (String) call(c, "cloneQuery", sid, "DEFAULT_TREENODE", "r2", "报表二", "");
		call(c, "dump", sid, cid);
		JSONObject clone = openView(c, cid);
		// The clone is expected to open with its parameter panel disabled and all eight rows.
		assertTrue(clone.getBoolean("parameterPanelDisable"));
		assertEquals(8, rows(c, clone.getString("clientId"), 0).length());
		call(c, "deleteReportById", cid);
		// Once the clone is deleted, opening it must raise some RemoteException.
		fails("", c, "openQuery", cid);
	}

	@Test
	public void sampleFilterAddsSubtotalRows() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		List<String> f = fields(c, id);
		call(c, "setOrderByType", id, f.get(1), "ASC");
		call(c, "swapFields", id, Arrays.asList(f.get(1), f.get(0), f.get(2), f.get(3), f.get(4), f.get(5)));
		String rid = (String) call(c, "saveAs", id, "subtotal", "小计合计", "", "DEFAULT_TREENODE");
		String sid = openView(c, rid).getString("clientId");
		JSONArray data = (JSONArray) call(c, "getReportData", sid, 0);
		JSONArray r = data.getJSONArray(0);
		// The saved and reopened report returns ten rows: the eight data rows plus a subtotal row
		// after each category's four, at index 4 (quantity 26) and index 9 (quantity 69).
		assertEquals(10, r.length());
		assertEquals("小计", r.getJSONArray(4).getString(0));
		assertEquals("26", r.getJSONArray(4).getString(3));
		// Trailing zeros are stripped, so the amount compares as 256.5 whatever scale it is
		// printed with.
		assertEquals("256.5", r.getJSONArray(4).getString(4).replaceAll("0+$", ""));
		assertEquals("小计", r.getJSONArray(9).getString(1));
		assertEquals("69", r.getJSONArray(9).getString(3));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of marker matches, expected to be four.
		assertEquals(4, data.getString(5).split(">小计<", -1).length - 1);
		assertEquals(10, rows(c, sid, 0).length());
	}

	@Test
	public void presentationAndCharts() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		call(c, "setAutoRefresh", id, false);
		assertEquals(false, ((JSONObject) call(c, "getReportBean", id)).getBoolean("autoRefresh"));
		// The header mixes plain text with function calls: CurrentUserName() must come out as the
		// login name, admin, and the GetUserProperty call must not appear in the shown text.
		call(c, "setClientConfig", id, "{\"header\":\"销售 CurrentUserName() GetUserProperty('dept')\",\"tail\":\"尾\"}");
		String shown = ((JSONObject) call(c, "getQuery", id)).getJSONObject("reportBean").getJSONObject("clientConfig").getString("displayheader");
		assertTrue(shown, shown.startsWith("销售 admin ") && !shown.contains("GetUserProperty"));
		assertTrue(call(c, "getClientConfig", id).toString().contains("销售"));
		// Unchecking the grid in the view state is what puts display:none into the table markup at
		// element 5 below.
		call(c, "setLayout", id, "{viewState:[{id:'_query_grid',checked:false}]}");
		List<String> f = fields(c, id);
		// A chart with PRODUCT on the X axis and QTY as a column series on the Y axis; its title
		// must later appear in the HTML.
		String c1 = (String) call(c, "createChart", id, JSONObject.fromString("{title:'图一',width:'400',height:'300',XAxis:[{id:'" + f.get(2)
				+ "',alias:'产品'}],YAxis:[{id:'" + f.get(3) + "',alias:'数量',type:'COLUMN'}]}"));
		String c2 = (String) call(c, "createChart", id, JSONObject.fromString("{title:'图二'}"));
		// The update replaces the second chart's title, so the list still has two charts; removing
		// that chart leaves one.
		call(c, "updateChart", id, c2, JSONObject.fromString("{title:'图三'}"));
		JSONArray charts = (JSONArray) call(c, "getCharts", id);
		assertEquals(2, charts.length());
		assertTrue(charts.toString().contains("图三"));
		call(c, "removeChart", id, c2);
		assertEquals(1, ((JSONArray) call(c, "getCharts", id)).length());
		JSONArray data = (JSONArray) call(c, "getReportData", id, 0);
		assertTrue(data.getString(6).contains("销售"));
		assertTrue(data.getString(7).contains("尾"));
		assertTrue(data.getString(5).contains("display:none"));
		String html = (String) call(c, "getReportHTML", id);
		assertTrue(html.contains("土豆") && html.contains("销售") && html.contains("图一"));
		String rid = (String) call(c, "saveAs", id, "h1", "报表H", "", "DEFAULT_TREENODE");
		// openReportHTML returns the new session at element 0 and the HTML at element 1; inside
		// that session CurrentReportName evaluates to the saved alias.
		JSONArray opened = (JSONArray) call(c, "openReportHTML", rid);
		assertTrue(opened.getString(1).contains("金额"));
		assertEquals("报表H", call(c, "getFunctionValue", opened.getJSONObject(0).getString("clientId"), "CurrentReportName"));
		// An empty client id is reported as REPORT_NOT_EXIST.
		fails("REPORT_NOT_EXIST", c, "getFunctionValue", "", "CurrentReportName");
	}

	@Test
	public void jumpRulesExportStatusAndWebServiceCalls() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		String rid = (String) call(c, "saveAs", id, "ws", "报表WS", "", "DEFAULT_TREENODE");
		String j1 = (String) call(c, "createJumpRule", "j1", "", "{simpleReports:['x']}", "{}", "{}", "JUMPRULE", "JUMPRULES");
		String j2 = (String) call(c, "createJumpRule", "j2", "", "{simpleReports:['x']}", "{}", "{}", "MACROS", "MACROS");
		// Only j1 is retargeted at the sales view, so the rules for this session include j1 and
		// leave out j2, which still names simpleReports.
		call(c, "updateJumpRule", j1, "j1b", "x", "{businessViews:['" + Fixture.salesView() + "']}", "{}", "{}");
		assertEquals("j1b", ((JSONObject) call(c, "getJumpRule", j1)).getString("alias"));
		String rules = call(c, "getJumpRules", id).toString();
		assertTrue(rules.contains(j1) && !rules.contains(j2));
		// With no export running, the status is null and interruptExport must not fail.
		assertNull(call(c, "getExportStatus"));
		call(c, "interruptExport");
		// With close-after-export set, closeQuery keeps the session, so raw data still comes back;
		// once the flag is cleared, closeQuery ends it.
		call(c, "setCloseAfterExported", id, true);
		call(c, "closeQuery", id);
		assertEquals(8, ((JSONArray) call(c, "getRawReportData", id, 0)).length());
		call(c, "setCloseAfterExported", id, false);
		call(c, "closeQuery", id);
		fails("REPORT_CLIENT_ERROR", c, "getReportData", id, 0);
		// The result holds the session at element 0, the total row count at 1 and the data at 2;
		// its session id then works with getReportDataWS.
		JSONArray res = (JSONArray) call(c, "executeQueryReportData", rid);
		assertEquals(8, res.getInt(1));
		assertEquals(8, res.getJSONArray(2).getJSONArray(0).length());
		String sid = res.getJSONObject(0).getString("clientId");
		assertEquals(8, ((JSONArray) call(c, "getReportDataWS", sid, 0)).length());
		assertEquals(8, ((JSONArray) call(c, "getReportDataWS2", rid, new ArrayList<Object>())).length());
		assertEquals(6, ((JSONArray) call(c, "getReportFieldsById", rid)).length());
		fails("", c, "getReportFieldsById", "no-such-report");
	}

	@Test
	public void distinctValuesCountSettingAndPagedHtml() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		List<String> f = fields(c, id);
		JSONArray products = (JSONArray) call(c, "getFieldDistinctValues", id, f.get(2));
		assertEquals(5, products.length());
		// With a limit of 2, two value pairs come back plus a third entry that marks more values.
		JSONArray qty = (JSONArray) call(c, "getFieldUniqueValues", id, f.get(3), 2);
		assertEquals(3, qty.length());
		assertEquals("[\"3\",\"3\"]", qty.getJSONArray(0).toString());
		assertTrue(qty.getJSONArray(2).toString().contains("更多"));
		// Setting 0 skips counting, and the total is then reported as Integer.MAX_VALUE; setting 1
		// restores the real count of 8.
		call(c, "setRetrieveCountSettingValue", id, 0);
		assertEquals(Integer.MAX_VALUE, ((Number) call(c, "getTotalRowsCount", id, 0)).intValue());
		call(c, "setRetrieveCountSettingValue", id, 1);
		assertEquals(8, ((Number) call(c, "getTotalRowsCount", id, 0)).intValue());
		call(c, "setRowsPerPage", id, 5);
		String page1 = (String) call(c, "getReportHTML3", id, null, true, 1);
		assertTrue(page1.contains("土豆") && !page1.contains("香蕉"));
		// Page -1 renders every page: eight rows at five per page make two content blocks (5 + 3).
		String all = (String) call(c, "getReportHTML3", id, null, true, -1);
		assertEquals(2, all.split("_contentDiv", -1).length - 1);
		assertTrue(((JSONObject) call(c, "explainQuery", id)).toString().length() > 0);
		assertEquals(6, ((JSONArray) call(c, "getAvailableFieldListByQueryId", "MEM." + Fixture.salesView(), true)).length());
	}

	@Test
	public void subtotalSetting() throws Exception {
		ClientConnector c = Fixture.sales();
		String id = open(c);
		List<String> f = fields(c, id);
		call(c, "setOrderByType", id, f.get(1), "ASC");
		call(c, "swapFields", id, Arrays.asList(f.get(1), f.get(0), f.get(2), f.get(3), f.get(4), f.get(5)));
		// Subtotals by CATEGORY with SUM of QTY plus a grand total: 8 data rows + 2 subtotal rows
		// + 1 total row = 11. The total is 26 + 69 = 95, and the other columns of summary rows are
		// null.
		call(c, "updateSubtotalSetting", id, JSONObject.fromString("{subtotal:true,total:true,subtotalDesc:'小计',totalDesc:'合计',XAxis:['" + f.get(1)
				+ "'],YAxis:[{id:'" + f.get(3) + "',type:'SUM'}]}"));
		JSONArray r = rows(c, id, 0);
		assertEquals(11, r.length());
		assertEquals("[\"水果 小计\",null,null,\"26\",null,null]", r.getJSONArray(4).toString());
		assertEquals("蔬菜 小计", r.getJSONArray(9).getString(0));
		assertEquals("[\"合计\",null,null,\"95\",null,null]", r.getJSONArray(10).toString());
	}

	@Test
	public void rawSqlReportDetectsItsFields() throws Exception {
		ClientConnector c = Fixture.sales();
		// createBusinessView returns the new editing session's id at index 0; the raw SQL groups
		// by REGION, so the saved view yields two rows.
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, true }).getResult();
		String bv = created.getString(0);
		c.remoteInvoke("BusinessViewService", "createRawSqlQuery", new Object[] { bv, "select REGION, sum(QTY) as TOTAL from SALES group by REGION order by 1" });
		String viewId = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { bv, "DEFAULT_TREENODE", "raw", "原生", "" }).getResult();
		JSONObject view = openView(c, "MEM." + viewId);
		assertEquals("RAWSQL_BUSINESS_VIEW", view.getJSONObject("reportBean").getString("businessViewType"));
		String id = view.getString("clientId");
		// The fields are detected from the SQL's output columns, REGION and TOTAL; the sum is read
		// through Double so a decimal form such as 53.0 still compares as 53.
		call(c, "autoDetectOutputFields", id);
		JSONArray r = rows(c, id, 0);
		assertEquals(2, r.length());
		assertEquals("华北", r.getJSONArray(1).getString(0));
		assertEquals(53, (int) Double.parseDouble(r.getJSONArray(1).getString(1)));
		assertEquals(2, ((JSONObject) call(c, "getReportFieldsBySimpleReportBO", id)).length());
		assertEquals("TOTAL", ((JSONArray) call(c, "getAvailableFieldList", id, viewId)).getJSONObject(1).getString("name"));
	}
}
