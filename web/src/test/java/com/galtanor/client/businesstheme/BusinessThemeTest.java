/*
 * theme() extends the sales fixture once: it adds a REGIONS table, imports the data source XML
 * with a REGIONS element spliced in, and imports theme.xml under BUSINESS_THEMES. The tests check
 * that the theme and a union data source survive delete and re-import unchanged. They also query
 * the theme and relation pane services, including what they return for unknown ids, and run a
 * report over business attributes that join both tables. call returns a remote result, export
 * returns one element's catalog XML, and error returns the message of a call that is expected to
 * fail.
 */
package com.galtanor.client.businesstheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.util.StringUtil;
import bof.web.Fixture;

/**
 * A business theme over DS.sales (tables SALES and REGIONS, a table link, nested business objects, a theme filter)
 * brought in through the catalog import; its services and a business view over its attributes.
 */
public class BusinessThemeTest {
	static final String THEME = "THEME.sales.st";

	/**
	 * Set only after both imports have returned, so later calls skip the table creation and
	 * imports.
	 */
	private static boolean loaded;

	static synchronized ClientConnector theme() throws Exception {
		ClientConnector c = Fixture.sales();
		if (!loaded) {
			Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
			Statement st = conn.createStatement();
			st.execute("create table REGIONS (REGION varchar(20), MANAGER varchar(20))");
			// Two regions that match the REGION values in SALES, each with one manager, so the
			// table link can resolve a manager for every sales row.
			st.execute("insert into REGIONS values ('华东', '张三'), ('华北', '李四')");
			conn.close();
			// Inserts a BASETABLE element for REGIONS and its two fields just before <links/>. The
			// replace changes nothing if the XML has no <links/>.
			String ds = read("/sales-datasource.xml").replace("<links/>", "<BASETABLE id=\"TAB.sales.PUBLIC.REGIONS\" name=\"REGIONS\" alias=\"地区表\" desc=\"\" order=\"1\" schema=\"PUBLIC\">"
					+ "<FIELD id=\"FIELD.sales.PUBLIC.REGIONS.REGION\" name=\"REGION\" alias=\"地区\" desc=\"\" order=\"0\" dataType=\"STRING\" dataFormat=\"\"/>"
					+ "<FIELD id=\"FIELD.sales.PUBLIC.REGIONS.MANAGER\" name=\"MANAGER\" alias=\"经理\" desc=\"\" order=\"1\" dataType=\"STRING\" dataFormat=\"\"/></BASETABLE><links/>");
			call(c, "CatalogTreeModule", "importCatalogElements", "DATASOURCES", ds);
			call(c, "CatalogTreeModule", "importCatalogElements", "BUSINESS_THEMES", read("theme.xml"));
			loaded = true;
		}
		return c;
	}

	/**
	 * A name without a leading slash resolves relative to this class's package.
	 */
	static String read(String name) throws Exception {
		return StringUtil.readFromStream(BusinessThemeTest.class.getResourceAsStream(name), "UTF-8");
	}

	static Object call(ClientConnector c, String service, String method, Object... args) {
		return c.remoteInvoke(service, method, args).getResult();
	}

	static String export(ClientConnector c, String id) {
		return (String) call(c, "CatalogTreeModule", "exportCatalogElements", (Object) new String[] { id });
	}

	/**
	 * fail throws, so the null return is never reached.
	 */
	static String error(ClientConnector c, String service, String method, Object... args) {
		try {
			c.remoteInvoke(service, method, args);
		} catch (RemoteException e) {
			return e.getMessage();
		}
		fail(method + " gave no error");
		return null;
	}

	@Test
	public void themeAndUnionDataSourceRoundTrip() throws Exception {
		ClientConnector c = theme();
		call(c, "CatalogTreeModule", "importCatalogElements", "DATASOURCES", read("union.xml"));
		String[][] items = { { THEME, "BUSINESS_THEMES" }, { "DS.union", "DATASOURCES" } };
		for (String[] item : items) {
			String before = export(c, item[0]);
			// The delete runs without checks. The element must then be gone, and the saved export
			// is imported under its root; a second export must equal the first, with item[0] as
			// the assertion message.
			call(c, "CatalogTreeModule", "deleteCatalogElementWithoutCheck", item[0]);
			assertNull(call(c, "CatalogTreeModule", "getCatalogElementById", item[0]));
			call(c, "CatalogTreeModule", "importCatalogElements", item[1], before);
			assertEquals(item[0], before, export(c, item[0]));
		}
		String theme = export(c, THEME);
		for (String part : new String[] { "viewID=\"LV.sales.st\"", "TAB.sales.PUBLIC.SALES,TAB.sales.PUBLIC.REGIONS", "<tableLink id=\"LINK.sales.region\"",
				"destfieldid=\"FIELD.sales.PUBLIC.REGIONS.REGION\"", "<BUSINESS_OBJECT id=\"BIZOBJ.sales.st.org\"", "isInGroup=\"YES\"",
				"^C_FIELD.sales.PUBLIC.SALES.AMOUNT^*2", "<FILTERS><FILTER id=\"FILTER.sales.st.fruit\"", "themeID=\"THEME.sales.st\"" }) {
			assertTrue(part + " in " + theme, theme.contains(part));
		}
		// In the export, the manager attribute must come before the amount attribute.
		assertTrue(theme.indexOf("BIZATTR.sales.st.manager") < theme.indexOf("BIZATTR.sales.st.amount"));
		String union = export(c, "DS.union");
		for (String part : new String[] { "<UNIONDATASOURCE id=\"DS.union\"", "FIELD.union.PUBLIC.REGIONS.MANAGER", "CALC.union.who", "FILTER.union.null.east",
				"<link id=\"LINK.union.self\" linkType=\"LEFT\"" }) {
			assertTrue(part + " in " + union, union.contains(part));
		}
		// Only the first entry of the union data source list is checked, and it must be DS.union.
		assertEquals("DS.union", ((JSONObject) ((JSONArray) call(c, "UnionDataService", "getUnionDatasourceElements")).get(0)).getString("id"));
	}

	@Test
	public void themeService() throws Exception {
		ClientConnector c = theme();
		assertEquals(THEME, call(c, "BusinessThemeService", "getThemeClientIDByName", "st"));
		assertEquals("经理", ((JSONObject) call(c, "BusinessThemeService", "getBusinessAttribute", THEME, "BIZATTR.sales.st.manager")).getString("alias"));
		assertEquals("^C_FIELD.sales.PUBLIC.SALES.REGION^", ((JSONObject) call(c, "BusinessThemeService", "getBusinessAttributeByID", "BIZATTR.sales.st.region")).getString("expressionText"));
		// The filter's parent is the container that holds the theme's filters.
		// getThemeIdFromFilter must map that container's id back to the theme.
		String filters = ((JSONObject) call(c, "CatalogTreeModule", "getParentCatalogElement", "FILTER.sales.st.fruit")).getString("id");
		assertEquals(THEME, call(c, "BusinessThemeService", "getThemeIdFromFilter", filters));
		assertEquals(Boolean.FALSE, call(c, "BusinessThemeService", "isGlobalTableLinks"));
		// Unknown names and ids give a null result instead of an error. String.valueOf turns both
		// a Java null and a JSON null into "null".
		assertEquals("null", String.valueOf(call(c, "BusinessThemeService", "getThemeClientIDByName", "nosuch")));
		assertEquals("null", String.valueOf(call(c, "BusinessThemeService", "getBusinessAttribute", "THEME.other", "BIZATTR.sales.st.manager")));
		assertEquals("null", String.valueOf(call(c, "BusinessThemeService", "getThemeIdFromFilter", "DEFAULT_TREENODE")));
	}

	@Test
	public void relationPaneService() throws Exception {
		ClientConnector c = theme();
		String pane = (String) call(c, "RelationPaneService", "openRelationPane", "LV.sales.st");
		JSONArray links = (JSONArray) call(c, "RelationPaneService", "getTableLinks", pane);
		assertEquals(1, links.length());
		assertEquals("LINK.sales.region", links.getJSONObject(0).getString("id"));
		assertEquals("null", String.valueOf(call(c, "RelationPaneService", "openRelationPane", "LV.nosuch")));
		// getTableLinks, unlike openRelationPane, raises CATALOG_ELEMENT_NOT_FOUND for an unknown
		// id.
		assertTrue(error(c, "RelationPaneService", "getTableLinks", "nosuch").contains("CATALOG_ELEMENT_NOT_FOUND"));
	}

	@Test
	public void reportOverBusinessAttributes() throws Exception {
		ClientConnector c = theme();
		// The view is created from the theme, so its select fields can be business attribute ids
		// instead of table fields.
		JSONArray created = (JSONArray) call(c, "BusinessViewService", "createBusinessViewByBizThemeId", Fixture.DATA_SOURCE, false, THEME);
		String bv = created.getString(0);
		String query = created.getJSONObject(1).getString("id");
		call(c, "BusinessViewService", "updateSelectFields", bv, query, Arrays.asList("BIZATTR.sales.st.manager", "BIZATTR.sales.st.region", "BIZATTR.sales.st.amount"));
		String view = (String) call(c, "BusinessViewService", "saveAs", bv, "DEFAULT_TREENODE", "themeview", "主题视图", "");
		String report = ((JSONObject) call(c, "ClientReportService", "openQuery", "MEM." + view)).getString("clientId");
		JSONArray rows = (JSONArray) call(c, "ClientReportService", "getRawReportData", report, 0);
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			JSONArray cells = rows.getJSONArray(i);
			// Each row becomes manager|region|amount built from the cells' display values. Sorting
			// makes the comparison independent of the order in which the server returns rows.
			got.add(cells.getJSONObject(0).optString("displayValue") + "|" + cells.getJSONObject(1).optString("displayValue") + "|" + cells.getJSONObject(2).optString("displayValue"));
		}
		Collections.sort(got);
		// There are eight rows, one per SALES row, with each manager found through the region
		// link. The amount attribute doubles AMOUNT, so 100.5 shows as 201.00. The strings sort as
		// text, which puts 201.00 before 21.00.
		assertEquals(Arrays.asList("张三|华东|120.00", "张三|华东|201.00", "张三|华东|21.00", "张三|华东|80.00", "李四|华北|160.00", "李四|华北|72.00", "李四|华北|72.00",
				"李四|华北|90.00"), got);
	}
}
