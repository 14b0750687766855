/*
 * Checks that report filters narrow the rows and can be listed and removed: a field filter on
 * category, then a custom two-value OR condition on region. Rows are read through getReportDataWS,
 * first page only, so the counts hold only while the filtered report fits on one page. The report
 * is opened and its field ids found through helpers in another test class. An unknown client id
 * must give REPORT_CLIENT_ERROR.
 */
package com.galtanor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class ConditionTest {

	static JSONArray rows(ClientConnector c, String clientId) {
		return (JSONArray) c.remoteInvoke("ClientReportService", "getReportDataWS", new Object[] { clientId, 0 }).getResult();
	}

	@Test
	public void conditionsAndGroupsFilterTheReport() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = GetFusionChartXmlTest.open(c);
		String id = view.getString("clientId");
		String region = GetFusionChartXmlTest.field(view, "REGION");
		String category = GetFusionChartXmlTest.field(view, "CATEGORY");
		c.remoteInvoke("ClientReportService", "addFilterCondition", new Object[] { id, category, "水果" });
		// Filtering category to 水果 keeps four of the report's rows.
		assertEquals(4, rows(c, id).length());
		c.remoteInvoke("ClientReportService", "setCustomCondition", new Object[] { id, JSONObject.fromString(
				"{fieldId:'" + region + "',operator1:'=',value1:'华东',groupType:'OR',operator2:'=',value2:'华中'}") });
		// The OR condition allows 华东 or 华中, yet both remaining rows are 华东 and 水果, since both
		// filters apply together.
		JSONArray rows = rows(c, id);
		assertEquals(2, rows.length());
		for (int i = 0; i < 2; i++) {
			assertEquals("华东", rows.getJSONArray(i).getJSONObject(0).getString("value"));
			assertEquals("水果", rows.getJSONArray(i).getJSONObject(1).getString("value"));
		}
		// The custom condition is listed with its field, group type and both values.
		JSONObject auto = ((JSONArray) c.remoteInvoke("ClientReportService", "getAllFilterConditons", new Object[] { id }).getResult()).getJSONObject(0);
		assertEquals(region + " OR 华东 华中", auto.getString("fieldId") + " " + auto.getString("groupType") + " " + auto.getString("value1") + " " + auto.getString("value2"));
		c.remoteInvoke("ClientReportService", "removeAutoCondition", new Object[] { id, region });
		// After the region condition is removed the list is empty, though the category filter
		// still keeps the row count at four, so that filter is not among the listed conditions.
		assertEquals(0, ((JSONArray) c.remoteInvoke("ClientReportService", "getAllFilterConditons", new Object[] { id }).getResult()).length());
		assertEquals(4, rows(c, id).length());
		try {
			c.remoteInvoke("ClientReportService", "addFilterCondition", new Object[] { "noreport", category, "水果" });
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("REPORT_CLIENT_ERROR"));
		}
	}
}
