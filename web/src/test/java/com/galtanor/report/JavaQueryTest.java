/*
 * Checks that a Java class can serve as a report's data source. The test imports a
 * JAVA_QUERY_DEFINE catalog element naming a query class, builds a business view from it, then
 * saves, reopens and reads the view. It then expects a query on an id missing from the catalog to
 * be rejected with a class error.
 */
package com.galtanor.report;

import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class JavaQueryTest {

	@Test
	public void javaDataSourceFeedsAReport() throws Exception {
		ClientConnector c = Fixture.sales();
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "DATASOURCES",
				"<catalog><JAVA_QUERY_DEFINE id=\"JQ.fruit\" name=\"fruit\" alias=\"会话\" desc=\"\" order=\"0\" classname=\"com.galtanor.querydata.FruitQueryData\" configs=\"\"/></catalog>" });
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, true }).getResult();
		String clientId = created.getString(0);
		JSONObject query = (JSONObject) c.remoteInvoke("BusinessViewService", "createJavaQuery", new Object[] { clientId, "JQ.fruit" }).getResult();
		String queryId = query.getString("id");
		// Field ids are the definition id followed by a column name.
		c.remoteInvoke("BusinessViewService", "updateJavaSelectFields", new Object[] { clientId, queryId, Arrays.asList("JQ.fruit.FRUIT", "JQ.fruit.STOCK") });
		String viewId = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { clientId, "DEFAULT_TREENODE", "fruitview", "水果视图", "" }).getResult();
		JSONObject view = (JSONObject) c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + viewId }).getResult();
		JSONArray rows = (JSONArray) c.remoteInvoke("ClientReportService", "getReportDataWS", new Object[] { view.getString("clientId"), 0 }).getResult();
		// The class yields five rows, and the third reads 橙子 30.
		assertEquals(5, rows.length());
		assertEquals("橙子 30", com.galtanor.expression.ExpressionItemsTest.text(rows.getJSONArray(2)));
		// Either call may raise the error. fail() throws an AssertionError, which the
		// RemoteException handler does not catch, so reaching it fails the test.
		try {
			JSONObject bad = (JSONObject) c.remoteInvoke("BusinessViewService", "createJavaQuery", new Object[] { clientId, "JQ.nosuch" }).getResult();
			c.remoteInvoke("BusinessViewService", "updateJavaSelectFields", new Object[] { clientId, bad.getString("id"), Arrays.asList("JQ.nosuch.NAME") });
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("JAVA_QUERY_DEFINE_CLASS_ERROR"));
		}
	}
}
