/*
 * Tests FilterService by creating a global and a local filter, updating the global one, and
 * checking it by id, by expression and in the per-data-source list. It also reads the operation
 * log straight from the repository's HSQLDB file to check a log line per create and update.
 * Finally it checks the error for an unknown filter id.
 */
package com.galtanor.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class FilterServiceTest {

	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("FilterService", method, args).getResult();
	}

	@Test
	public void createsListsAndUpdatesFilters() throws Exception {
		ClientConnector c = Fixture.sales();
		String qty = "^C_FIELD.sales.PUBLIC.SALES.QTY^ > 5";
		// Returns the new filter id; "bigqty" is the name, the next literal the alias and "GLOBAL"
		// the filter type.
		String global = (String) call(c, "createFilter", Fixture.DATA_SOURCE, Fixture.DATA_SOURCE, null, "bigqty", "大数量", "", "GLOBAL", qty);
		String local = (String) call(c, "createFilter", Fixture.DATA_SOURCE, Fixture.DATA_SOURCE, null, "east", "华东", "", "LOCAL", "^C_FIELD.sales.PUBLIC.SALES.REGION^ = '华东'");
		call(c, "updateFilter", global, "很大数量", "改", "^C_FIELD.sales.PUBLIC.SALES.QTY^ > 10");
		assertEquals("^C_FIELD.sales.PUBLIC.SALES.QTY^ > 10", call(c, "getExpression", global));
		assertEquals("很大数量", ((JSONObject) call(c, "getFilterById", global)).getString("alias"));

		JSONArray list = (JSONArray) call(c, "getFiltersByDS", Fixture.DATA_SOURCE);
		Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(global)) {
				assertEquals("很大数量", list.getJSONObject(i).getString("alias"));
			}
			// Each listed filter's "extended" value is itself a JSON string and is parsed to read
			// its type, data source, path and expression.
			byId.put(list.getJSONObject(i).getString("id"), new JSONObject(list.getJSONObject(i).getString("extended")));
		}
		assertEquals("GLOBAL", byId.get(global).getString("filterType"));
		assertEquals(Fixture.DATA_SOURCE, byId.get(global).getString("dsId"));
		assertEquals("局部过滤器", byId.get(local).getString("path"));
		assertTrue(byId.get(local).getString("expression").contains("华东"));
		// Opens the repository database at the galtanor.repository system property as SA with an
		// empty password, to read the log table directly.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
		PreparedStatement ps = conn.prepareStatement("select c_detail from t_operationlog where c_detail like ? order by c_time");
		ps.setString(1, "过滤器名称:%");
		ResultSet rs = ps.executeQuery();
		String logs = "";
		while (rs.next()) {
			logs += rs.getString(1) + "\n";
		}
		conn.close();
		// Expects one line per create and one for the update, which records the new alias under
		// the same id.
		assertTrue(logs, logs.contains("过滤器名称:大数量;过滤器ID:" + global) && logs.contains("过滤器名称:华东;过滤器ID:" + local)
				&& logs.contains("过滤器名称:很大数量;过滤器ID:" + global));
		try {
			call(c, "getFilterById", "FILTER.nosuch");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("META_FILTER_NOT_EXIST"));
		}
	}
}
