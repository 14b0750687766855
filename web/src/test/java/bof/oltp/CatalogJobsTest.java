/*
 * Exercises the CatalogTreeModule remote service against the sales fixture. Each test first calls
 * items(), which imports catalog-items.xml only once because loaded is static, so later tests rely
 * on those items still being present. The tests then export elements and import them back,
 * duplicate them, or ask which elements reference a given one. call returns a remote result,
 * export returns an element's XML, and error returns the message of the RemoteException a call
 * must raise.
 */
package bof.oltp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.util.DbUtil;
import bof.util.StringUtil;
import bof.web.Fixture;
import bof.web.TestServer;

/**
 * The catalog jobs through the catalog tree service: export and import back, copy, references.
 */
public class CatalogJobsTest {

	/**
	 * Ids from catalog-items.xml that the round-trip test deletes and imports back; the test
	 * treats the first ITEMS.length entries of its list as deletable, so only these may stand
	 * here.
	 */
	static final String[] ITEMS = { "PARAM.sales.region", "CALC.sales.price", "FILTER.sales.null.east", "UP.region",
			"TR.sales.cat", "URL.one", "JR.one", "RPT.one", "FILE.one", "MAC.one",
			"OLAP.one", "JDS.one" };

	/**
	 * Set after the first import and read and written only inside the synchronized items(), so the
	 * XML is imported once per class loader.
	 */
	private static boolean loaded;

	/** The items of catalog-items.xml under DEFAULT_TREENODE (the report over salesview). */
	static synchronized ClientConnector items() throws Exception {
		ClientConnector c = Fixture.sales();
		String view = Fixture.salesView();
		if (!loaded) {
			String xml = StringUtil.readFromStream(CatalogJobsTest.class.getResourceAsStream("catalog-items.xml"), "UTF-8");
			// VIEWID in the XML is replaced by the id of the fixture's sales view, so the items
			// point at the view that exists in this run.
			c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "DEFAULT_TREENODE", xml.replace("VIEWID", view) });
			loaded = true;
		}
		return c;
	}

	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("CatalogTreeModule", method, args).getResult();
	}

	static String export(ClientConnector c, String id) {
		// The cast to Object passes the String array as one argument instead of letting varargs
		// spread it into several.
		return (String) call(c, "exportCatalogElements", (Object) new String[] { id });
	}

	/**
	 * Returns the message of the RemoteException from the remote call and fails the test if the
	 * call returns normally; the return after fail is never reached, because fail throws.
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
	public void exportsAndImportsBackEachType() throws Exception {
		ClientConnector c = items();
		List<String> ids = new ArrayList<String>();
		for (String id : ITEMS) {
			ids.add(id);
		}
		String view = Fixture.salesView();
		// These system-level elements are exported and imported back without being deleted first,
		// so their import must overwrite them in place.
		String[] kept = { view, Fixture.DATA_SOURCE, "DATAFORMATS", "OPTIONS", "MAPAREA_MANAGE", "SECURITY_MANAGER" };
		for (String id : kept) {
			ids.add(id);
		}
		for (String id : ids) {
			// The parent is read before any deletion, since a deleted element could no longer
			// report it.
			String parent = ((JSONObject) call(c, "getParentCatalogElement", id)).getString("id");
			String before = export(c, id);
			// The ITEMS ids are added first, so an index below ITEMS.length marks them, and only
			// they are deleted.
			boolean delete = ids.indexOf(id) < ITEMS.length;
			if (delete) {
				call(c, "deleteCatalogElementWithoutCheck", id);
				assertNull(id, call(c, "getCatalogElementById", id));
			}
			call(c, "importCatalogElements", parent, before);
			// The second export must match the first exactly, so any attribute the import drops or
			// changes makes this fail.
			assertEquals(id, before, export(c, id));
		}
		String ds = export(c, Fixture.DATA_SOURCE);
		assertTrue(ds.contains("FIELD.sales.PUBLIC.SALES.AMOUNT") && ds.contains("jdbc:hsqldb:mem:sales"));
		assertTrue(export(c, "PARAM.sales.region").contains("华东;华北"));
		assertTrue(export(c, "MAPAREA_MANAGE").contains("FCMap_Jiangsu.swf"));
		assertTrue(export(c, "FILE.one").contains("aGVsbG8="));
		assertTrue(export(c, "JDS.one").contains("datatype=\"STRING\" defineid=\"JQD.jds.session\""));
		String role = "<role id=\"R.test\" name=\"tester\" alias=\"测试角色\" desc=\"\" systemId=\"\" componentDefine=\"\" functions=\"A,B\"/>";
		// The empty <roles/> form is first rewritten as an open and close pair, so the role can be
		// inserted right after <roles>; importing under SYSTEM_TREENODE then stores it.
		call(c, "importCatalogElements", "SYSTEM_TREENODE", export(c, "SECURITY_MANAGER").replace("<roles/>", "<roles></roles>").replace("<roles>", "<roles>" + role));
		assertTrue(export(c, "SECURITY_MANAGER").contains(role));
		// Replacing the security settings must not log out the admin session.
		assertTrue(TestServer.admin().remoteInvoke("UserService", "isLogged", new Object[0]).getResult().equals(Boolean.TRUE));
		assertTrue(error(c, "CatalogTreeModule", "exportCatalogElements", (Object) new String[] { "NO.such" }).contains("CATALOG_ELEMENT_NOT_EXIST"));
		assertTrue(error(c, "CatalogTreeModule", "importCatalogElements", "DEFAULT_TREENODE", "<catalog><NOTYPE id='x'/></catalog>")
				.contains("ELEMENT_TYPE_NOT_SUPPORTED"));
	}

	@Test
	public void duplicatesEachType() throws Exception {
		ClientConnector c = items();
		String view = Fixture.salesView();
		// Each row holds the source id, the parent to copy into, and the expected new id, or null
		// where that id is not checked.
		String[][] copies = { { "PARAM.sales.region", "PARAMS", "PARAM.sales.region2" }, { "CALC.sales.price", Fixture.DATA_SOURCE, "CALC.sales.price2" },
				{ "FILTER.sales.null.east", Fixture.DATA_SOURCE, "FILTER.sales.null.east2" }, { "UP.region", "USER_PROPERTIES", null },
				{ "TR.sales.cat", "TRANSFORMRULES", "TR.sales.cat2" }, { "URL.one", "DEFAULT_TREENODE", null }, { "RPT.one", "DEFAULT_TREENODE", null },
				{ "FILE.one", "DEFAULT_TREENODE", null }, { view, "DEFAULT_TREENODE", null }, { "JQD.jds.session", "JDS.one", "JQD.jds.session2" } };
		for (String[] copy : copies) {
			// The copy's name is the source name with 2 appended, and the node check below expects
			// that name back.
			String name = ((JSONObject) call(c, "getCatalogElementById", copy[0])).getString("name") + "2";
			String newId = (String) call(c, "duplicate", copy[1], copy[0], name, "副本", "");
			if (copy[2] != null) {
				assertEquals(copy[2], newId);
			}
			JSONObject node = (JSONObject) call(c, "getCatalogElementById", newId);
			assertEquals(copy[0], name, node.getString("name"));
			assertEquals(copy[0], copy[1], ((JSONObject) call(c, "getParentCatalogElement", newId)).getString("id"));
			// id, name, alias and order attributes and BizViewOutField references differ between
			// source and copy, so both exports drop them. What remains must match once the source
			// id is swapped for the new one.
			String src = export(c, copy[0]).replaceAll(" (id|name|alias|order)=\"[^\"]*\"", "").replaceAll("BizViewOutField\\.[^\"]*", "");
			String dup = export(c, newId).replaceAll(" (id|name|alias|order)=\"[^\"]*\"", "").replaceAll("BizViewOutField\\.[^\"]*", "");
			assertEquals(copy[0], src.replace(copy[0], newId), dup);
		}
		// A calculated field copied outside its data source is refused, an unknown id gives
		// CATALOG_ELEMENT_NOT_EXIST, and a data source cannot be duplicated.
		assertTrue(error(c, "CatalogTreeModule", "duplicate", "DEFAULT_TREENODE", "CALC.sales.price", "p3", "", "").contains("COPY_CALC_FIELD_DIFFERENCE_DATASOURCE"));
		assertTrue(error(c, "CatalogTreeModule", "duplicate", "DEFAULT_TREENODE", "NO.such", "x", "", "").contains("CATALOG_ELEMENT_NOT_EXIST"));
		assertTrue(error(c, "CatalogTreeModule", "duplicate", "DATASOURCES", Fixture.DATA_SOURCE, "x", "", "").contains("ELEMENT_TYPE_NOT_SUPPORTED"));
	}

	@Test
	public void answersReferencesFromTheMetadataIndex() throws Exception {
		ClientConnector c = items();
		String view = Fixture.salesView();
		// assertDeletable answers by throwing ELEMENT_REFERENCED with the aliases of the
		// referencing elements, which error() collects.
		String ds = error(c, "CatalogTreeModule", "assertDeletable", Fixture.DATA_SOURCE);
		assertTrue(ds, ds.contains("ELEMENT_REFERENCED"));
		for (String alias : new String[] { "销售视图", "地区参数", "单价", "华东过滤", "用户地区", "类别转换" }) {
			assertTrue(alias + " in " + ds, ds.contains(alias));
		}
		String field = error(c, "CatalogTreeModule", "assertDeletable", "FIELD.sales.PUBLIC.SALES.AMOUNT");
		// The amount field is referenced by the price calculation and the view but not by the east
		// filter, which the message must not list.
		assertTrue(field, field.contains("单价") && field.contains("销售视图") && !field.contains("华东过滤"));
		String v = error(c, "CatalogTreeModule", "assertDeletable", view);
		assertTrue(v, v.contains("销售报表"));
		// Each row holds the id, the alias, the JSON definition, the parent folder and the catalog
		// type. The definitions tie an export task to RPT.one and a fill task to the SALES table,
		// and a schedule to both tasks.
		String[][] tasks = { { "TASK.export", "导出任务", "{\"type\":\"EXPORTREPORT\",\"reportId\":\"RPT.one\"}", "TASKS", "TASK" },
				{ "TASK.fill", "填数任务", "{\"type\":\"FILLDATA\",\"datasrcid\":\"DS.sales\",\"tableid\":\"TAB.sales.PUBLIC.SALES\"}", "TASKS", "TASK" },
				{ "SCHED.one", "每日计划", "{\"tasks\":[\"TASK.export\",\"TASK.fill\"]}", "SCHEDULES", "SCHEDULE" } };
		Connection conn = DbUtil.getRepoConnection();
		// Each task is written straight into t_scheduletask in the repository, then given a
		// catalog node; the commit after the loop makes the rows visible to the reference checks.
		for (String[] t : tasks) {
			PreparedStatement st = conn.prepareStatement("insert into t_scheduletask (c_id, c_name, c_alias, c_desc, c_define) values (?, ?, ?, '', ?)");
			st.setString(1, t[0]);
			st.setString(2, t[0]);
			st.setString(3, t[1]);
			st.setString(4, t[2]);
			st.executeUpdate();
			st.close();
			call(c, "createCatalogElement", t[3], t[0], t[0], t[1], "", 0, t[4]);
		}
		conn.commit();
		conn.close();
		assertTrue(error(c, "CatalogTreeModule", "assertDeletable", "TAB.sales.PUBLIC.SALES").contains("填数任务"));
		assertTrue(error(c, "CatalogTreeModule", "assertDeletable", "TASK.fill").contains("每日计划"));
		String report = error(c, "CatalogTreeModule", "assertDeletable", "RPT.one");
		for (String alias : new String[] { "链接", "跳转", "宏一", "多维报表", "导出任务" }) {
			assertTrue(alias + " in " + report, report.contains(alias));
		}
		assertTrue(error(c, "CatalogTreeModule", "assertDeletable", "NO.such").contains("CATALOG_ELEMENT_NOT_EXIST"));
		// UP.region has no referrers, so this call must return without throwing.
		c.remoteInvoke("CatalogTreeModule", "assertDeletable", new Object[] { "UP.region" });
	}
}
