/*
 * Builds a business view over a Java query define that reports the server's sampled sessions, and
 * checks the report it yields. The test opens a second login, runs the SessionThread briefly, and
 * imports the data source, its four fields and two DATETIME parameters as catalog XML. It then
 * makes the view through BusinessViewService, binds the query's BeginTime and EndTime to those
 * parameters, and saves it. Finally it reopens the view as a report, sets the time window, and
 * checks the rows, an empty window and a bad value. The helpers wrap remote calls, so a server
 * failure surfaces as RemoteException.
 */
package com.galtanor.metadata;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.session.SessionThread;
import bof.web.Fixture;
import bof.web.TestServer;

/**
 * The session report as a Java query business view: define and fields brought in through the catalog import, the view made
 * through BusinessViewService with its Java parameters bound to report parameters.
 */
public class SessionReportViewTest {

	static Object call(ClientConnector c, String service, String method, Object... args) {
		return c.remoteInvoke(service, method, args).getResult();
	}

	/**
	 * Returns the message of the RemoteException the call raises; a call that succeeds fails the
	 * test, so callers always get a message.
	 */
	static String error(ClientConnector c, String service, String method, Object... args) {
		try {
			call(c, service, method, args);
		} catch (RemoteException e) {
			return e.getMessage();
		}
		fail(method + " gave no error");
		return null;
	}

	/** Display values of the first page, cells joined by "|". */
	static List<String> rows(ClientConnector c, String clientId) {
		// Only page 0 is read, so rows past the first page are never seen by the assertions.
		JSONArray rows = (JSONArray) call(c, "ClientReportService", "getRawReportData", clientId, 0);
		List<String> rtn = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < rows.getJSONArray(i).length(); j++) {
				row.append(j > 0 ? "|" : "").append(rows.getJSONArray(i).getJSONObject(j).optString("displayValue"));
			}
			rtn.add(row.toString());
		}
		return rtn;
	}

	static void importParam(ClientConnector c, String name, String type, String dsId, String def) {
		// The parameter is declared through the catalog import rather than a service call; the
		// default value goes into the default element as given.
		call(c, "CatalogTreeModule", "importCatalogElements", "PARAMS", "<catalog><PARAM id='PARAM." + name + "' name='" + name + "' alias='" + name
				+ "' desc='' paramType='" + type + "' componentType='TEXTBOX' standByType='CONST' defaultType='CONST' rootType='CONST' isDisplay='true'"
				+ " mulSelect='false' isManual='true' dsID='" + dsId + "'><default>" + def + "</default><standBy></standBy></PARAM></catalog>");
	}

	private static List<String> sessionIds(ClientConnector c) {
		// Session ids currently known to this server, read fresh on each call so two calls can be
		// diffed.
		JSONArray list = (JSONArray) call(c, "SessionService", "getAllSessionMsgByURL", "CurrentServer");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.getJSONObject(i).getString("sessionId"));
		}
		return ids;
	}

	@Test
	public void sessionReportViewListsSampledSessions() throws Exception {
		ClientConnector c = Fixture.sales();
		List<String> before = sessionIds(c);
		ClientConnector other = new ClientConnector(TestServer.url());
		assertTrue(other.open("admin", "admin"));
		// Diffing the lists after the second login isolates that login's session id; exactly one
		// new id must appear.
		List<String> added = sessionIds(c);
		added.removeAll(before);
		assertEquals(1, added.size());
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String begin = minute.format(new Date());
		SessionThread sampler = new SessionThread();
		// Interval 0 with a one-second sleep gives the thread time to take at least one sample
		// before it is interrupted; join waits up to five seconds for it to stop.
		sampler.setInterval(0);
		sampler.start();
		Thread.sleep(1000);
		sampler.interrupt();
		sampler.join(5000);
		// Times are truncated to the minute, so begin may be up to 59 seconds before the sample;
		// adding two minutes to end keeps the sample inside the window, e.g. sampled at 10:15:30
		// gives begin "10:15" and end "10:17".
		String end = minute.format(new Date(System.currentTimeMillis() + 120000));

		String define = "JQD.srpt.session";
		StringBuilder xml = new StringBuilder("<catalog><JAVA_DATASOURCE id='JDS.srpt' name='srpt' alias='会话' desc='' order='0'><JAVA_QUERY_DEFINE id='"
				+ define + "' name='session' alias='会话报表' desc='' order='0' classname='bof.session.SessionReportQueryData' configs=''>");
		for (String f : new String[] { "SessionId", "UserName", "UserAlias", "RemoteIp" }) {
			xml.append("<JAVA_QUERY_DEFINE_FIELD id='JQF.srpt." + f + "' name='" + f + "' alias='" + f + "' desc='' order='0' dataformat=''"
					+ " datatype='STRING' defineid='" + define + "'/>");
		}
		call(c, "CatalogTreeModule", "importCatalogElements", "DATASOURCES", xml.append("</JAVA_QUERY_DEFINE></JAVA_DATASOURCE></catalog>").toString());
		importParam(c, "srbegin", "DATETIME", "DS.sales", "");
		importParam(c, "srend", "DATETIME", "DS.sales", "");
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", "JDS.srpt", true)).getString(0);
		String qid = ((JSONObject) call(c, "BusinessViewService", "createJavaQuery", cid, define)).getString("id");
		// Only SessionId and UserName are selected, so each report row reads "id|user".
		call(c, "BusinessViewService", "updateJavaSelectFields", cid, qid, Arrays.asList("JQF.srpt.SessionId", "JQF.srpt.UserName"));
		JSONArray out = (JSONArray) call(c, "BusinessViewService", "getOutputFieldList", cid);
		assertEquals("SessionId 会话标识 UserName", out.getJSONObject(0).getString("name") + " " + out.getJSONObject(0).getString("alias") + " "
				+ out.getJSONObject(1).getString("name"));
		call(c, "BusinessViewService", "bindParamToJavaParam", cid, qid, "BeginTime", "PARAM.srbegin");
		// Rebinding EndTime and then binding it to an empty id removes the binding: the map
		// afterwards holds BeginTime alone.
		call(c, "BusinessViewService", "bindParamToJavaParam", cid, qid, "EndTime", "PARAM.srbegin");
		call(c, "BusinessViewService", "bindParamToJavaParam", cid, qid, "EndTime", "");
		assertEquals("{\"BeginTime\":\"PARAM.srbegin\"}", call(c, "BusinessViewService", "getParamMap", cid, qid).toString());
		call(c, "BusinessViewService", "bindParamToJavaParam", cid, qid, "EndTime", "PARAM.srend");
		String view = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", "srview", "会话视图", "");
		call(c, "BusinessViewService", "closeBusinessView", cid);

		String ocid = ((JSONArray) call(c, "BusinessViewService", "openBusinessView", view)).getString(0);
		assertEquals(2, ((JSONArray) call(c, "BusinessViewService", "getOutputFieldList", ocid)).length());
		call(c, "BusinessViewService", "closeBusinessView", ocid);
		JSONObject opened = (JSONObject) call(c, "ClientReportService", "openQuery", "MEM." + view);
		String rid = opened.getString("clientId");
		assertEquals(2, opened.getJSONObject("reportBean").getJSONArray("fields").length());
		JSONArray params = opened.getJSONObject("reportBean").getJSONArray("params");
		assertEquals("srbegin srend", params.getJSONObject(0).getString("name") + " " + params.getJSONObject(1).getString("name"));
		call(c, "ClientReportService", "setParamValue", rid, params.getJSONObject(0).getString("id"), begin, begin);
		call(c, "ClientReportService", "setParamValue", rid, params.getJSONObject(1).getString("id"), end, end);
		List<String> rows = rows(c, rid);
		// At least two sessions are expected, this connector's and the second login's, and the
		// second one must appear as its id with user admin.
		assertTrue(rows.toString(), rows.size() >= 2 && rows.contains(added.get(0) + "|admin"));
		call(c, "ClientReportService", "setParamValue", rid, params.getJSONObject(1).getString("id"), begin, begin);
		// With end set equal to begin the window is empty and the report has no rows.
		assertEquals(0, rows(c, rid).size());
		call(c, "ClientReportService", "setParamValue", rid, params.getJSONObject(1).getString("id"), "tomorrow", "tomorrow");
		// A value that is not a date makes the data fetch fail with JAVA_QUERY_DEFINE_CLASS_ERROR
		// rather than return rows.
		String e = error(c, "ClientReportService", "getRawReportData", rid, 0); assertTrue(e, e.contains("JAVA_QUERY_DEFINE_CLASS_ERROR"));
		other.close();
	}
}
