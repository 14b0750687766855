/*
 * Exercises BusinessViewService lookup helpers with the helpers of BusinessViewServiceTest. The
 * tests resolve data sources from tree node ids, filter database functions by database type, and
 * read the catalog tree and permissions. They also manage sub queries with loop checks and list
 * transform rules per data source.
 */
package com.galtanor.client.businessview;

import static com.galtanor.client.businessview.BusinessViewServiceTest.F;
import static com.galtanor.client.businessview.BusinessViewServiceTest.assertError;
import static com.galtanor.client.businessview.BusinessViewServiceTest.call;
import static com.galtanor.client.businessview.BusinessViewServiceTest.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

public class DesignerHelpersTest {

	@Test
	public void findsDataSourcesTreesAndPermissions() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = Fixture.salesView();
		// A field, a table and a saved view id all resolve to their data source.
		assertEquals(Fixture.DATA_SOURCE, call(c, "getDataSourceIdByTreeId", F + "QTY"));
		assertEquals(Fixture.DATA_SOURCE, call(c, "getDataSourceIdByTreeId", "TAB.sales.PUBLIC.SALES"));
		assertEquals(Fixture.DATA_SOURCE, call(c, "getDataSourceIdByTreeId", viewId));
		// An unknown node gives null rather than an error.
		assertNull(call(c, "getDataSourceIdByTreeId", "NO.SUCH.NODE"));
		// A function node is accessible only when its database type matches the given one: the
		// hsql node for HSQL yes, the oracle node no.
		assertEquals(Boolean.TRUE, call(c, "isAccessibleDBFunctionNode", "DBFUNC.hsql.UPPER", "HSQL"));
		assertEquals(Boolean.FALSE, call(c, "isAccessibleDBFunctionNode", "DBFUNC.oracle.NVL", "HSQL"));

		// Element 0 is the data source node and element 1 the array of its children, starting with
		// the schema node.
		JSONArray tree = (JSONArray) call(c, "getBusinessViewCatalogTree", Fixture.DATA_SOURCE);
		assertEquals(Fixture.DATA_SOURCE, tree.getJSONObject(0).getString("id"));
		assertEquals("SCHEMA.sales.PUBLIC", tree.getJSONArray(1).getJSONObject(0).getString("id"));
		assertTrue(tree.toString().contains("DEFAULT_TREENODE"));
		assertError("META_DATASOURCE_NOT_EXIST", c, "getBusinessViewCatalogTree", "DS.nosuch");

		JSONObject perm = (JSONObject) call(c, "getPermission", true, viewId);
		assertEquals(Boolean.TRUE, perm.get("textQuery"));
		assertEquals(Boolean.TRUE, perm.get("read"));
	}

	@Test
	public void managesSubQueriesAndFindsReferenceLoops() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONArray created = (JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, false);
		String clientId = created.getString(0);
		String main = created.getJSONObject(1).getString("id");
		call(c, "updateSelectFields", clientId, main, fields("REGION", "QTY"));
		// Two sub queries are created, so the view holds three queries together with the main one.
		String sub = ((JSONObject) call(c, "createSQLQuery", clientId, "SUB")).getString("id");
		String other = ((JSONObject) call(c, "createSQLQuery", clientId, "SUB")).getString("id");
		call(c, "updateSelectFields", clientId, sub, fields("REGION"));
		// ^S_<queryId>^ references a sub query; after this, main depends on sub, while other is
		// unreferenced.
		call(c, "setWhereExpression", clientId, main, "^C_" + F + "REGION^ in (^S_" + sub + "^)");
		assertEquals(3, ((JSONObject) call(c, "getQueries", clientId)).length());
		// Traced results: (sub, main) TRUE, (main, sub) FALSE, and (other, main) FALSE.
		assertEquals(Boolean.TRUE, call(c, "checkNotLoop", clientId, sub, main));
		assertEquals(Boolean.FALSE, call(c, "checkNotLoop", clientId, main, sub));
		assertEquals(Boolean.FALSE, call(c, "checkNotLoop", clientId, other, main));
		String sql = (String) call(c, "getSqlString", clientId);
		// The sub query marker stays unexpanded in the generated SQL.
		assertTrue(sql, sql.endsWith("where (^C_" + F + "REGION^ in (^S_" + sub + "^))"));
		call(c, "deleteQuery", clientId, other);
		call(c, "setQueryInfo", clientId, sub, "queryRelation", "SUB");
		// An unknown relation name is rejected.
		assertError("BUSINESSVIEW_SET_PROP_ERROR", c, "setQueryInfo", clientId, sub, "queryRelation", "NO_SUCH_RELATION");
		assertEquals(2, ((JSONObject) call(c, "getQueries", clientId)).length());
		assertEquals("HSQL", call(c, "getDataSourceType", clientId));
		call(c, "switchToKeepConnection", clientId, true);
		call(c, "switchToKeepConnection", clientId, false);
		call(c, "closeBusinessView", clientId);
	}

	@Test
	public void listsTransformRulesByDataSource() throws Exception {
		ClientConnector c = Fixture.sales();
		String xml = "<catalog><TRANSFORMRULE id=\"TR.yn\" name=\"yn\" alias=\"是否\" desc=\"\" order=\"0\" dataSource=\"DS.sales\" ruleType=\"LIST\" ruleValue=\"\" ruleDefine=\"1,是\"/>"
				+ "<TRANSFORMRULE id=\"TR.region\" name=\"region\" alias=\"\" desc=\"\" order=\"1\" dataSource=\"DS.sales\" ruleType=\"LIST\" ruleValue=\"\" ruleDefine=\"E,华东\"/>"
				+ "<TRANSFORMRULE id=\"TR.other\" name=\"other\" alias=\"其他\" desc=\"\" order=\"2\" dataSource=\"\" ruleType=\"LIST\" ruleValue=\"\" ruleDefine=\"\"/></catalog>";
		// Imports three rules under TRANSFORMRULES: two bound to DS.sales and one with an empty
		// data source.
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "TRANSFORMRULES", xml });
		JSONArray rules = (JSONArray) call(c, "getAllTransformRulesByDataSourceId", Fixture.DATA_SOURCE);
		String text = rules.toString();
		assertTrue(text, text.contains("是否") && text.contains("region") && text.contains("TR.yn") && !text.contains("TR.other"));
		assertTrue(((JSONArray) call(c, "getAllTransformRules")).toString().contains("其他"));
	}
}
