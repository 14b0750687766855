/*
 * Checks that named data formats stored in the repository shape the values a saved report returns.
 * The test inserts two formats straight into the server's repository database and builds a
 * business view over three sales fields. It gives each output field one format name, saves the
 * view, then reopens it and compares the first two rows of report data.
 */
package com.galtanor.report;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

public class DataFormatTest {

	@Test
	public void reportValuesTakeTheirFieldFormats() throws Exception {
		ClientConnector c = Fixture.sales();
		// Opens the same HSQLDB file repository the server uses, found through the
		// galtanor.repository system property, so the server can see the inserted formats.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
		Statement st = conn.createStatement();
		// The first format uses scale 10 and one decimal between a $ prefix and a 元 suffix, so an
		// amount of 100.5 shows as $1,005.0元 and 40.0 as $400.0元. The second format renders dates
		// as MM/dd, giving 01/05.
		st.execute("insert into t_dataformat (c_name, c_type, c_prefix, c_suffix, c_viewtype, c_decimal, c_scale, c_date, c_time) values "
				+ "('十倍金额', 'DOUBLE', '$', '元', 'TNUMBER', 1, 10, '', ''), ('月日', 'DATE', '', '', 'NONE', 0, 1, 'MM/dd', '')");
		st.close();
		conn.close();
		// The result is an array holding the client id first and the new query object, with its
		// id, second.
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		String clientId = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		List<String> fields = new ArrayList<String>();
		for (String f : new String[] { "AMOUNT", "SDATE", "QTY" }) {
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		}
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { clientId, queryId, fields });
		JSONArray out = (JSONArray) c.remoteInvoke("BusinessViewService", "getOutputFieldList", new Object[] { clientId }).getResult();
		// The third name has no row in t_dataformat, and the assertions expect QTY to come out
		// unformatted, as 10 and 5.
		String[] formats = { "十倍金额", "月日", "没有这个格式" };
		// Relies on the output fields keeping the order of the select list, AMOUNT, SDATE, QTY, so
		// that each gets its intended format.
		for (int i = 0; i < 3; i++) {
			c.remoteInvoke("BusinessViewService", "setOutputFieldInfo", new Object[] { clientId, out.getJSONObject(i).getString("id"), "dataFormat", formats[i] });
		}
		String viewId = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { clientId, "DEFAULT_TREENODE", "formatview", "格式视图", "" }).getResult();
		c.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[] { clientId });
		JSONObject view = (JSONObject) c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + viewId }).getResult();
		JSONArray rows = (JSONArray) c.remoteInvoke("ClientReportService", "getReportDataWS", new Object[] { view.getString("clientId"), 0 }).getResult();
		assertEquals("$1,005.0元 01/05 10", com.galtanor.expression.ExpressionItemsTest.text(rows.getJSONArray(0)));
		assertEquals("$400.0元 01/06 5", com.galtanor.expression.ExpressionItemsTest.text(rows.getJSONArray(1)));
	}
}
