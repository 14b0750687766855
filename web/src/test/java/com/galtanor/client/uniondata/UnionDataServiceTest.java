/*
 * Creates temporary tables in the in-memory sales database from two sources, a base table and a
 * saved business view, and checks that they hold the same rows. tempTable drives the service in a
 * fixed order: it reads the source fields, builds the CREATE TABLE SQL from them, registers the
 * table with that SQL, then fills it. rows reads the filled table directly through JDBC, bypassing
 * the service.
 */
package com.galtanor.client.uniondata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class UnionDataServiceTest {

	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("UnionDataService", method, args).getResult();
	}

	static String tempTable(ClientConnector c, String name, String resId, String resType) {
		JSONArray fields = (JSONArray) call(c, "getDBFields", resId, resType);
		// Both sources used here expose six fields, so a different count fails before any SQL is
		// built.
		assertEquals(6, fields.length());
		String sql = (String) call(c, "buildSQL", Fixture.DATA_SOURCE, "PUBLIC", name, fields);
		assertTrue(sql, sql.toUpperCase().contains("CREATE TABLE PUBLIC." + name));
		JSONObject table = new JSONObject();
		table.put("name", name);
		table.put("alias", name);
		table.put("dsId", Fixture.DATA_SOURCE);
		table.put("schema", "PUBLIC");
		table.put("resId", resId);
		table.put("resType", resType);
		table.put("sql", sql);
		// createTempTable returns the id that fillData and getTempTable take later.
		String id = (String) call(c, "createTempTable", table);
		call(c, "fillData", id);
		return id;
	}

	static int rows(String table) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
		ResultSet rs = conn.createStatement().executeQuery("select count(*), sum(QTY) from PUBLIC." + table);
		rs.next();
		// Packs both figures into one number, the count times 1000 plus the quantity sum, so one
		// assertion checks both. For example, 8095 means 8 rows with a sum of 95. The value is
		// only unambiguous while the sum stays below 1000.
		int n = rs.getInt(1) * 1000 + rs.getInt(2);
		conn.close();
		return n;
	}

	@Test
	public void fillsTempTablesFromATableAndFromABusinessView() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = Fixture.salesView();
		String fromTable = tempTable(c, "TMP_TAB", "TAB.sales.PUBLIC.SALES", "BASETABLE");
		tempTable(c, "TMP_VIEW", viewId, "BUSINESS_VIEW");
		assertEquals(8095, rows("TMP_TAB"));
		assertEquals(8095, rows("TMP_VIEW"));
		// Filling the same table a second time leaves the figure at 8095, so a refill does not add
		// a second copy of the rows.
		call(c, "fillData", fromTable);
		assertEquals(8095, rows("TMP_TAB"));
		assertEquals(2, ((JSONArray) call(c, "getTempTables", Fixture.DATA_SOURCE, "PUBLIC")).length());
		assertEquals("TMP_TAB", ((JSONObject) call(c, "getTempTable", fromTable)).getString("name"));
		// An unknown data source yields no SQL instead of an error, while filling an unknown table
		// id raises TABLE_NOT_EXIST.
		assertNull(call(c, "buildSQL", "DS.nosuch", "PUBLIC", "X", new JSONArray()));
		try {
			call(c, "fillData", "TAB.TEMP.nosuch");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TABLE_NOT_EXIST"));
		}
	}
}
