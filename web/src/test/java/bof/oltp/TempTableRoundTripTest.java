/*
 * Builds two temp tables in schema RT of the sales data source through UnionDataService, then
 * exports the data source's catalog and deletes its temp table space. It then imports that export
 * back at the data source's own level. The test passes only when a second export equals the first
 * character for character. The call helper strips every remote reply down to its result, so each
 * step reads as a plain method call.
 */
package bof.oltp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

/**
 * A data source's temp tables survive export, deleting their temp table space and importing back.
 */
public class TempTableRoundTripTest {

	/**
	 * Invokes the named service method on the connector and returns only the result part of the
	 * reply; args are passed as the method's argument array.
	 */
	static Object call(ClientConnector c, String service, String method, Object... args) {
		return c.remoteInvoke(service, method, args).getResult();
	}

	@Test
	public void importBringsBackTheTempTableSpace() throws Exception {
		ClientConnector c = Fixture.sales();
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
		// The RT schema has to exist in the HSQLDB memory database before buildSQL and
		// createTempTable can target it; Fixture.sales() has created that database by now.
		conn.createStatement().execute("create schema RT authorization DBA");
		conn.close();
		String id = null;
		// Each pass describes a table from the fields of SALES. id keeps only the last value, the
		// id of TMP_RT2, which the export is checked against.
		for (String name : new String[] { "TMP_RT1", "TMP_RT2" }) {
			JSONArray fields = (JSONArray) call(c, "UnionDataService", "getDBFields", "TAB.sales.PUBLIC.SALES", "BASETABLE");
			JSONObject table = new JSONObject();
			table.put("name", name);
			table.put("alias", name);
			table.put("dsId", Fixture.DATA_SOURCE);
			table.put("schema", "RT");
			table.put("resId", "TAB.sales.PUBLIC.SALES");
			table.put("resType", "BASETABLE");
			table.put("sql", call(c, "UnionDataService", "buildSQL", Fixture.DATA_SOURCE, "RT", name, fields));
			id = (String) call(c, "UnionDataService", "createTempTable", table);
		}
		String[] ids = { Fixture.DATA_SOURCE };
		// The (Object) cast passes the array as one argument instead of spreading its elements
		// over the varargs.
		String before = (String) call(c, "CatalogTreeModule", "exportCatalogElements", (Object) ids);
		assertTrue(before, before.contains("<TEMPTABLE id=\"" + id + "\" name=\"TMP_RT2\""));
		String space = ((JSONObject) call(c, "CatalogTreeModule", "getChildElementByName", Fixture.DATA_SOURCE, "临时表空间")).getString("id");
		call(c, "CatalogTreeModule", "deleteCatalogElement", space);
		assertNull(call(c, "CatalogTreeModule", "getCatalogElementById", id));
		// The export is imported under the data source's parent, the level at which the data
		// source itself sits.
		String parent = ((JSONObject) call(c, "CatalogTreeModule", "getParentCatalogElement", Fixture.DATA_SOURCE)).getString("id");
		call(c, "CatalogTreeModule", "importCatalogElements", parent, before);
		assertEquals(before, call(c, "CatalogTreeModule", "exportCatalogElements", (Object) ids));
	}
}
