/*
 * Builds business views of each query kind over the sales fixture through BusinessViewService,
 * plus small helpers to open reports over them and read their pages and fields. textView and
 * javaView make a new saved view on each call, while procView creates its procedure and view once
 * and returns the cached id after that. javaView imports its catalog data source only once per
 * run. exportExcel goes over HTTP instead of the remote-call API, reusing the connector's session
 * cookie so the export runs in the same session as the report.
 */
package com.galtanor.querydata;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bof.sdk.ClientConnector;
import bof.util.StringUtil;
import bof.web.Fixture;
import bof.web.TestServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Views of the other query kinds over the sales database, made through BusinessViewService, and reports over them.
 */
public class StoreViews {

	/**
	 * Id of the procedure view once built; set and read only inside the synchronized procView.
	 */
	private static String procView;

	/**
	 * Whether java-datasource.xml has been imported; read and set only inside the synchronized
	 * javaView.
	 */
	private static boolean javaImported;

	static Object call(ClientConnector c, String service, String method, Object... args) {
		return c.remoteInvoke(service, method, args).getResult();
	}

	/** A text (raw=false) or raw SQL view; its fields are detected from the SQL as the designer does. */
	static String textView(ClientConnector c, boolean raw, String name, String sql) {
		// The data source the view is created over is the fixture's DATA_SOURCE, so every view
		// this builds reads the same sales database.
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, true)).getString(0);
		call(c, "BusinessViewService", raw ? "createRawSqlQuery" : "createTextQuery", cid, sql);
		String id = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", name, name, "");
		call(c, "BusinessViewService", "closeBusinessView", cid);
		// Field detection runs on a report opened over the saved view, and that report is left
		// open; the caller opens its own.
		call(c, "ClientReportService", "autoDetectOutputFields", open(c, id));
		return id;
	}

	/** The view over the HSQLDB procedure BIG_SALES (sales with QTY >= 8 by QTY), described through the catalog import. */
	static synchronized String procView(ClientConnector c) throws Exception {
		// The procedure and the catalog import happen once; later calls, even from another
		// connector, get the first view id.
		if (procView == null) {
			Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
			conn.createStatement().execute("CREATE PROCEDURE BIG_SALES() READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
					+ " DECLARE r CURSOR WITH RETURN FOR SELECT REGION, PRODUCT, QTY FROM SALES WHERE QTY >= 8 ORDER BY QTY; OPEN r; END");
			conn.close();
			call(c, "CatalogTreeModule", "importCatalogElements", "DATASOURCES",
					StringUtil.readFromStream(StoreViews.class.getResourceAsStream("proc-datasource.xml"), "UTF-8"));
			String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", "DS.salesproc", true)).getString(0);
			JSONObject query = (JSONObject) call(c, "BusinessViewService", "createProcedureQuery", cid, "PROC.salesproc.PUBLIC.BIG_SALES");
			List<String> fields = new ArrayList<String>();
			for (String f : new String[] { "REGION", "PRODUCT", "QTY" }) {
				fields.add("PROCFIELD.salesproc.PUBLIC.BIG_SALES." + f);
			}
			call(c, "BusinessViewService", "updateProcSelectFields", cid, query.getString("id"), fields);
			procView = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", "bigsales", "大单", "");
			call(c, "BusinessViewService", "closeBusinessView", cid);
		}
		return procView;
	}

	/** A view over the given fields of a Java query define of JDS.fruit ({@link FruitQueryData}, or its simple form), brought in through the catalog import. */
	static synchronized String javaView(ClientConnector c, String define, String... fields) throws Exception {
		if (javaImported == false) {
			call(c, "CatalogTreeModule", "importCatalogElements", "DATASOURCES",
					StringUtil.readFromStream(StoreViews.class.getResourceAsStream("java-datasource.xml"), "UTF-8"));
			javaImported = true;
		}
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", "JDS.fruit", true)).getString(0);
		JSONObject query = (JSONObject) call(c, "BusinessViewService", "createJavaQuery", cid, define);
		List<String> ids = new ArrayList<String>();
		for (String field : fields) {
			// Field ids are the define id plus the field name, e.g. JQD.fruit.STOCK.
			ids.add(define + "." + field);
		}
		call(c, "BusinessViewService", "updateJavaSelectFields", cid, query.getString("id"), ids);
		// The view name is the define id without its first four characters, e.g. JQD.fruit saves
		// as fruit.
		String view = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", define.substring(4), "库存视图", "");
		call(c, "BusinessViewService", "closeBusinessView", cid);
		return view;
	}

	/** Exports a report through /vision/ExportServlet in the connector's session and reads the workbook it offers. */
	static HSSFWorkbook exportExcel(ClientConnector c, String clientId) throws Exception {
		// The connector keeps its cookie in a private field, read here by reflection so the HTTP
		// request runs in the same session as the report.
		Field f = ClientConnector.class.getDeclaredField("sessionCookie");
		f.setAccessible(true);
		String cookie = (String) f.get(c);
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url() + "/vision/ExportServlet").openConnection();
		// Redirects are not followed so the Location header can be read; a reply without one has
		// its body raised as the error.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", cookie);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.getOutputStream().write(("clientId=" + clientId + "&type=EXCEL&result=all&headerText=&tailText=&chartDataInfo=").getBytes("UTF-8"));
		String location = conn.getHeaderField("Location");
		if (location == null) {
			throw new IllegalStateException(StringUtil.readFromStream(conn.getInputStream(), "UTF-8"));
		}
		// The location may be relative, so it is resolved against the server URL before the
		// workbook is fetched with the same cookie.
		conn = (HttpURLConnection) new URL(new URL(TestServer.url()), location).openConnection();
		conn.setRequestProperty("Cookie", cookie);
		InputStream in = conn.getInputStream();
		try {
			// The stream is closed whether or not the workbook parses.
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}

	static String open(ClientConnector c, String viewId) {
		// Views are opened by their id with the "MEM." prefix, and the report's client id is what
		// every later report call takes.
		return ((JSONObject) call(c, "ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");
	}

	static JSONArray fields(ClientConnector c, String clientId) {
		return ((JSONObject) call(c, "ClientReportService", "getReportBean", clientId)).getJSONArray("fields");
	}

	/** Display values of one page, one string per row joined by "|". */
	static List<String> page(ClientConnector c, String clientId, int page) {
		JSONArray rows = (JSONArray) call(c, "ClientReportService", "getRawReportData", clientId, page);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			StringBuilder row = new StringBuilder();
			JSONArray cells = rows.getJSONArray(i);
			// Cells with no displayValue come out as empty strings, since optString gives "" for a
			// missing key.
			for (int j = 0; j < cells.length(); j++) {
				row.append(j > 0 ? "|" : "").append(cells.getJSONObject(j).optString("displayValue"));
			}
			result.add(row.toString());
		}
		return result;
	}
}
