/*
 * Drives the result store end to end through remote calls: each test builds or opens a business
 * view, opens a report over it, and checks pages, totals, distinct values, exports, plans and
 * errors. Views come from StoreViews, which covers text, raw SQL, procedure and Java queries over
 * the sales fixture, or from the fixture's own view. Some tests also read the sales database or
 * the repository directly over JDBC, to change data under a cached view or to read the audit log.
 * Rows are compared as "|"-joined display strings.
 */
package com.galtanor.querydata;

import static com.galtanor.querydata.StoreViews.call;
import static com.galtanor.querydata.StoreViews.fields;
import static com.galtanor.querydata.StoreViews.open;
import static com.galtanor.querydata.StoreViews.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The result store reached as users reach it: reports over business views of each query kind.
 */
public class ResultStoreTest {

	/**
	 * The code is matched with a space on each side, so SQL_ERROR does not accept a message
	 * carrying SQL_ERROR_FOR_GET_DATA.
	 */
	private static void assertFails(String code, ClientConnector c, String service, String method, Object... args) {
		try {
			call(c, service, method, args);
			fail(method + " should fail with " + code);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(": " + code + " "));
		}
	}

	@Test
	public void sqlViewPageCountPlanAndDistinctValues() throws Exception {
		ClientConnector c = Fixture.sales();
		String report = open(c, Fixture.salesView());
		call(c, "ClientReportService", "setRowsPerPage", report, 3);
		// Eight rows at three per page put rows 7 and 8 on page 2, the third page since pages
		// count from zero.
		assertEquals(Arrays.asList("华北|蔬菜|土豆|30|45.00|2026-03-01", "华东|蔬菜|土豆|7|10.50|2026-03-02"), page(c, report, 2));
		assertEquals(8, call(c, "ClientReportService", "getTotalRows", report));
		JSONObject plan = (JSONObject) call(c, "ClientReportService", "explainQuery", report);
		assertEquals("PLAN", plan.getJSONArray("stringHeaders").getString(0));
		assertTrue(plan.toString().contains("table=SALES"));

		JSONArray fields = fields(c, report);
		assertEquals("[[\"水果\",\"水果\"],[\"蔬菜\",\"蔬菜\"]]",
				call(c, "ClientReportService", "getFieldUniqueValues", report, fields.getJSONObject(1).getString("id"), 10).toString());
		// With a limit of 2 the list has three entries: two values and a final "更多……" entry
		// marking that more exist.
		JSONArray products = (JSONArray) call(c, "ClientReportService", "getFieldUniqueValues", report, fields.getJSONObject(2).getString("id"), 2);
		assertEquals(3, products.length());
		assertEquals("更多……", products.getJSONArray(2).getString(1));
		assertFails("SQL_ERROR", c, "ClientReportService", "getFieldUniqueValues", report, "BizViewOutField.none", 10);
	}

	@Test
	public void textRawAndProcedureViews() throws Exception {
		ClientConnector c = Fixture.sales();
		String text = open(c, StoreViews.textView(c, false, "byregion", "select REGION, sum(QTY) as Q from SALES group by REGION order by REGION"));
		// Grouping sums QTY by region; 42 plus 53 gives the 95 that the grand-total test reaches
		// over the same rows.
		assertEquals(Arrays.asList("华东|42.00", "华北|53.00"), page(c, text, 0));
		assertEquals(2, call(c, "ClientReportService", "getTotalRows", text));

		String raw = open(c, StoreViews.textView(c, true, "bigqty", "select PRODUCT, QTY from SALES where QTY > 5 order by QTY"));
		call(c, "ClientReportService", "setRowsPerPage", raw, 4);
		// Six rows have QTY above 5; at four per page, page 1 holds the last two, sorted by QTY.
		assertEquals(Arrays.asList("白菜|20", "土豆|30"), page(c, raw, 1));
		assertEquals(6, call(c, "ClientReportService", "getTotalRows", raw));

		String proc = open(c, StoreViews.procView(c));
		call(c, "ClientReportService", "setRowsPerPage", proc, 2);
		// The procedure returns the five rows with QTY of at least 8; page 1 at two per page holds
		// the third and fourth of them.
		assertEquals(Arrays.asList("华北|白菜|12", "华东|白菜|20"), page(c, proc, 1));
		assertEquals(5, call(c, "ClientReportService", "getTotalRows", proc));

		String java = open(c, StoreViews.javaView(c, "JQD.fruit", "FRUIT", "STOCK"));
		call(c, "ClientReportService", "setRowsPerPage", java, 2);
		// Java rows come from FruitQueryData in array order, so page 1 at two per page is indexes
		// 2 and 3.
		assertEquals(Arrays.asList("橙子|30", "梨|40"), page(c, java, 1));
		assertEquals(5, call(c, "ClientReportService", "getTotalRows", java));

		try {
			// Creating the view runs field detection on the SQL, so an unknown column fails at
			// creation rather than when a page is read.
			StoreViews.textView(c, true, "badsql", "select NOSUCH from SALES");
			fail("a column the table lacks is detected");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(": SQL_ERROR "));
		}
	}

	@Test
	public void tooManyRowsCountDistinctAndExport() throws Exception {
		ClientConnector c = Fixture.sales();
		String report = open(c, StoreViews.textView(c, true, "crossjoin",
				"select a.PRODUCT, a.QTY + b.QTY as Q from SALES a, SALES b, SALES c, SALES d order by a.PRODUCT, Q"));
		call(c, "ClientReportService", "setRowsPerPage", report, 500);
		List<String> rows = page(c, report, 3);
		assertEquals(500, rows.size());
		assertEquals("橙子|33.00", rows.get(0));
		assertEquals(4096, call(c, "ClientReportService", "getTotalRows", report));
		String product = fields(c, report).getJSONObject(0).getString("id");
		assertEquals("[[\"土豆\",\"土豆\"],[\"橙子\",\"橙子\"],[\"白菜\",\"白菜\"],[\"更多……\",\"更多……\"]]",
				call(c, "ClientReportService", "getFieldUniqueValues", report, product, 3).toString());
		HSSFSheet sheet = StoreViews.exportExcel(c, report).getSheetAt(0);
		// Index 4097 is the last of 4098 sheet rows, two more than the data rows; it holds the
		// last row in PRODUCT, Q order.
		assertEquals(4097, sheet.getLastRowNum());
		assertEquals("香蕉", sheet.getRow(4097).getCell(0).getStringCellValue());
		assertEquals(35.0, sheet.getRow(4097).getCell(1).getNumericCellValue(), 0);
	}

	@Test
	public void prepareAndCleanupStatements() throws Exception {
		ClientConnector c = Fixture.sales();
		String report = open(c, StoreViews.textView(c, true, "prepared",
				"create table TMPQ (N int);\ninsert into TMPQ values (1), (2), (3);\nselect N from TMPQ order by N desc;\ndrop table TMPQ"));
		call(c, "ClientReportService", "setRowsPerPage", report, 2);
		// Three rows in descending order at two per page leave only "1" on page 1.
		assertEquals(Arrays.asList("1"), page(c, report, 1));
		assertEquals(3, call(c, "ClientReportService", "getTotalRows", report));
		call(c, "ClientReportService", "explainQuery", report);
		// After explainQuery, page 0 still reads 3 and 2, so the prepare and cleanup steps run
		// again around each read without leaving the table missing or its rows doubled.
		assertEquals(Arrays.asList("3", "2"), page(c, report, 0));
		try {
			// SALES already exists, so the prepare step fails and the whole query is reported as
			// SQL_ERROR.
			StoreViews.textView(c, true, "prepfails", "create table SALES (N int);\nselect QTY from SALES");
			fail("a prepare statement that fails stops the query");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(": SQL_ERROR "));
		}
	}

	@Test
	public void sqlExecutionAuditLog() throws Exception {
		ClientConnector c = Fixture.sales();
		String view = StoreViews.textView(c, true, "audited", "select PRODUCT from SALES where QTY = 12");
		assertEquals(Arrays.asList("白菜"), page(c, open(c, view), 0));
		// The audit log lives in the repository database, an HSQLDB file under the path in the
		// galtanor.repository system property.
		Connection repo = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
		try {
			// The log is found by its type and by a detail string naming the query, the view id
			// and its path; the detail rows come back in their stored order.
			ResultSet rs = repo.createStatement().executeQuery("select d.c_label, d.c_value from t_operationlog l join t_operationlogdetail d"
					+ " on d.c_logid = l.c_id where l.c_type = '执行SQL语句' and l.c_detail like '%查询名称:audited;查询ID:" + view + ";路径:公共资源/audited;}'"
					+ " order by d.c_order");
			List<String> details = new ArrayList<String>();
			while (rs.next()) {
				// Whitespace in each value is collapsed so the SQL text compares on one line.
				details.add(rs.getString(1) + rs.getString(2).replaceAll("\\s+", " ").trim());
			}
			// Four detail rows are expected, in order: duration, client IP, data source name and
			// the SQL text.
			assertEquals(4, details.size());
			assertTrue(details.get(0), details.get(0).matches("执行时长：\\d+ms"));
			assertEquals(Arrays.asList("IP地址：127.0.0.1", "数据源：销售库"), details.subList(1, 3));
			assertTrue(details.get(3), details.get(3).matches("SQL内容：select PRODUCT from SALES where QTY = 12.*"));
		} finally {
			repo.close();
		}
	}

	@Test
	public void cachedViewSharesStoresUntilTheViewChanges() throws Exception {
		ClientConnector c = Fixture.sales();
		Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
		db.createStatement().execute("create table POOLT (N int)");
		db.createStatement().execute("insert into POOLT values (1), (2)");
		// Called only for its side effect of importing DS.salesproc, which the new view is built
		// on.
		StoreViews.procView(c);
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", "DS.salesproc", false)).getString(0);
		String queryId = ((JSONObject) call(c, "BusinessViewService", "getQueries", cid)).keys().next().toString();
		call(c, "BusinessViewService", "updateSelectFields", cid, queryId, Arrays.asList("FIELD.salesproc.PUBLIC.POOLT.N"));
		String view = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", "pooled", "池视图", "");
		call(c, "BusinessViewService", "closeBusinessView", cid);
		String first = open(c, view);
		assertEquals(Arrays.asList("1", "2"), page(c, first, 0));
		db.createStatement().execute("insert into POOLT values (3)");
		// A report opened after the insert still shows two rows, so reports over the same view
		// share the stored result instead of querying again.
		assertEquals(Arrays.asList("1", "2"), page(c, open(c, view), 0));
		call(c, "ClientReportService", "clearInvalidateByBizViewId", view);
		// Invalidating by view id drops the shared store, so even the report opened first now
		// reads all three rows.
		assertEquals(Arrays.asList("1", "2", "3"), page(c, first, 0));
		db.createStatement().execute("insert into POOLT values (4)");
		cid = ((JSONArray) call(c, "BusinessViewService", "openBusinessView", view)).getString(0);
		// Overwriting the view also invalidates its store, so the next report sees the fourth row.
		call(c, "BusinessViewService", "overwrite", cid, view, "改过");
		call(c, "BusinessViewService", "closeBusinessView", cid);
		assertEquals(Arrays.asList("1", "2", "3", "4"), page(c, open(c, view), 0));
		db.close();
	}

	@Test
	public void simpleJavaDataPagedAndAggregatedByTheStore() throws Exception {
		ClientConnector c = Fixture.sales();
		String report = open(c, StoreViews.javaView(c, "JQD.simplefruit", "FRUIT", "STOCK", "PICKED"));
		call(c, "ClientReportService", "setRowsPerPage", report, 2);
		// A simple Java query is paged by the store, so PICKED shows a date only for the first
		// fruit and null for the rest.
		assertEquals(Arrays.asList("苹果|10|2026-01-05", "香蕉|20|null"), page(c, report, 0));
		assertEquals(Arrays.asList("橙子|30|null", "梨|40|null"), page(c, report, 1));
		JSONArray fields = fields(c, report);
		call(c, "ClientReportService", "setFieldAggregate", report, fields.getJSONObject(1).getString("id"), "SUM");
		call(c, "ClientReportService", "removeField", report, fields.getJSONObject(0).getString("id"));
		call(c, "ClientReportService", "removeField", report, fields.getJSONObject(2).getString("id"));
		// With FRUIT and PICKED removed and STOCK summed, the store aggregates all five rows:
		// 10+20+30+40+50 = 150.
		assertEquals(Arrays.asList("150"), page(c, report, 0));
	}

	@Test
	public void cancelStopsTheRunningQuery() throws Exception {
		final ClientConnector c = Fixture.sales();
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, true)).getString(0);
		// Eight copies of SALES cross-joined give 8^8 rows, enough for the count to still be
		// running when the cancel arrives.
		call(c, "BusinessViewService", "createRawSqlQuery", cid, "select count(*) as N from SALES a, SALES b, SALES c, SALES d, SALES e, SALES f,"
				+ " SALES g, SALES h where a.QTY + b.QTY + c.QTY + d.QTY + e.QTY + f.QTY + g.QTY + h.QTY > 0");
		String view = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", "slow", "慢查询", "");
		call(c, "BusinessViewService", "closeBusinessView", cid);
		final String report = open(c, view);
		// Cancels from a second thread after 800 ms while the main thread is blocked waiting for
		// page 0.
		Thread canceller = new Thread() {
			public void run() {
				try {
					Thread.sleep(800);
					call(c, "ClientReportService", "cancelQuery", report);
				} catch (InterruptedException e) {
				}
			}
		};
		long start = System.currentTimeMillis();
		canceller.start();
		try {
			page(c, report, 0);
			fail("the cancelled query returns no page");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(": SQL_ERROR_FOR_GET_DATA "));
		}
		// The page call must end within four seconds of the start, showing the cancel stopped the
		// query rather than letting it finish.
		assertTrue(System.currentTimeMillis() - start < 4000);
		canceller.join();
	}

	@Test
	public void warningsAndCalculatedFields() throws Exception {
		ClientConnector c = Fixture.sales();
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false)).getString(0);
		String queryId = ((JSONObject) call(c, "BusinessViewService", "getQueries", cid)).keys().next().toString();
		// DOUBLEQTY is QTY times two, the third value in each row below.
		String calc = (String) call(c, "BusinessViewService", "createBusinessViewCalcField", cid, "DOUBLEQTY", "双倍数量", "INTEGER", "", "",
				"^C_FIELD.sales.PUBLIC.SALES.QTY^ * 2", "", "", false);
		call(c, "BusinessViewService", "updateSelectFields", cid, queryId,
				Arrays.asList("FIELD.sales.PUBLIC.SALES.PRODUCT", "FIELD.sales.PUBLIC.SALES.QTY", calc));
		String qty = ((JSONArray) call(c, "BusinessViewService", "getOutputFieldList", cid)).getJSONObject(1).getString("id");
		// The warning condition is QTY above 10; its style colours the QTY column.
		String warning = (String) call(c, "BusinessViewService", "createWarning", cid, "大量", "^C_" + qty + "^ > 10",
				"{\"columns\":{\"0\":{\"id\":\"" + qty + "\"}},\"backColor\":\"#ff0000\",\"frontColor\":\"#ffffff\"}");
		String view = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", "warnview", "预警视图", "");
		call(c, "BusinessViewService", "closeBusinessView", cid);

		String report = open(c, view);
		call(c, "ClientReportService", "setRowsPerPage", report, 4);
		// Page 1 at four per page holds QTY 20, 12, 30 and 7, with DOUBLEQTY twice each.
		assertEquals(Arrays.asList("白菜|20|40", "白菜|12|24", "土豆|30|60", "土豆|7|14"), page(c, report, 1));
		JSONArray data = (JSONArray) call(c, "ClientReportService", "getReportData", report, 1);
		// The second element of the report data maps row positions on the page to warning ids:
		// rows 0 to 2 have QTY over 10 and row 3, with 7, has no entry.
		assertEquals("{\"0\":\"" + warning + "\",\"1\":\"" + warning + "\",\"2\":\"" + warning + "\"}", data.get(1).toString());
	}

	@Test
	public void subtotalsAndGrandTotals() throws Exception {
		ClientConnector c = Fixture.sales();
		String report = open(c, Fixture.salesView());
		JSONArray fields = fields(c, report);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < fields.length(); i++) {
			ids.add(fields.getJSONObject(i).getString("id"));
		}
		Map<String, Object> setting = new HashMap<String, Object>();
		setting.put("subtotalDesc", "小计");
		setting.put("totalDesc", "合计");
		setting.put("subtotal", true);
		setting.put("total", true);
		setting.put("showdetail", true);
		// The first two fields, region and category, form the grouping; subtotal rows follow each
		// group and a grand total closes the page.
		setting.put("XAxis", ids.subList(0, 2));
		Map<String, Object> sum = new HashMap<String, Object>();
		sum.put("id", ids.get(3));
		sum.put("type", "SUM");
		Map<String, Object> count = new HashMap<String, Object>();
		count.put("id", ids.get(2));
		count.put("type", "COUNT");
		Map<String, Object> none = new HashMap<String, Object>();
		none.put("id", ids.get(4));
		none.put("type", "NULL");
		setting.put("YAxis", Arrays.asList(sum, count, none));
		call(c, "ClientReportService", "updateSubtotalSetting", report, JSONObject.fromObject(setting));
		List<String> rows = page(c, report, 0);
		assertEquals(14, rows.size());
		// A subtotal row keeps the group's region, labels the category with "小计", and shows the
		// SUM and COUNT columns; the NULL-type and unlisted columns stay null.
		assertEquals("华东|水果 小计|2|15|null|null", rows.get(2));
		assertEquals("华北|蔬菜 小计|2|42|null|null", rows.get(10));
		assertEquals("合计|合计|8|95|null|null", rows.get(13));

		Map<String, Object> latest = new HashMap<String, Object>();
		latest.put("id", ids.get(5));
		latest.put("type", "MAX");
		setting.put("YAxis", Arrays.asList(sum, count, none, latest));
		setting.put("allTotal", true);
		// With group subtotals off and allTotal on, only the eight detail rows and one grand-total
		// row remain, and MAX fills the date column.
		setting.put("subtotal", false);
		call(c, "ClientReportService", "updateSubtotalSetting", report, JSONObject.fromObject(setting));
		rows = page(c, report, 0);
		assertEquals(9, rows.size());
		assertEquals("合计|合计|8|95|null|2026-03-02", rows.get(8));
	}
}
