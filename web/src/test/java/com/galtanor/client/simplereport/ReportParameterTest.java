/*
 * Tests report parameters imported as catalog XML and views whose where expressions use them.
 * importParam builds and imports a PARAM element, and makeView saves a three-field view over SALES
 * with a given where expression. paramView creates the shared category parameter and its view
 * once, caching the view id in a static field so later tests reuse them. Each test then opens a
 * session on such a view and checks defaults, standby values, value changes, cascades, tree
 * components and rejected values.
 */
package com.galtanor.client.simplereport;

import static com.galtanor.client.simplereport.ClientReportServiceTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

public class ReportParameterTest {

	/**
	 * Set only by paramView; since a JUnit run keeps it for the whole class, the category
	 * parameter and its view are imported once.
	 */
	private static String view;

	/**
	 * synchronized, so two callers cannot both see null and create the parameter and view twice.
	 */
	static synchronized String paramView(ClientConnector c) throws Exception {
		if (view == null) {
			// Defaults to the first category and offers each distinct CATEGORY as a value and
			// display pair, two pairs in all.
			importParam(c, "cat", "类别参数", "COMBOBOX", "水果", "select distinct CATEGORY, CATEGORY from SALES order by 1", "");
			view = makeView(c, "pview", "^C_FIELD.sales.PUBLIC.SALES.CATEGORY^ = ^P_PARAM.cat^");
		}
		return view;
	}

	static void importParam(ClientConnector c, String name, String alias, String component, String def, String standBy, String extra) {
		// Shorthand for a single-select STRING parameter.
		importParam(c, name, "STRING", false, alias, component, def, standBy, extra);
	}

	static void importParam(ClientConnector c, String name, String type, boolean multi, String alias, String component, String def, String standBy,
			String extra) {
		// def and standBy go into CDATA sections, so SQL that contains < or & needs no escaping;
		// extra is inserted as is inside PARAM, which lets callers add elements such as
		// componentDefine and root.
		String xml = "<catalog><PARAM id='PARAM." + name + "' name='" + name + "' alias='" + alias + "' desc='' paramType='" + type + "' componentType='"
				+ component + "' standByType='SQL' defaultType='CONST' rootType='SQL' isDisplay='true' mulSelect='" + multi + "' isManual='false' dsID='DS.sales'>"
				+ "<default><![CDATA[" + def + "]]></default><standBy><![CDATA[" + standBy + "]]></standBy>" + extra + "</PARAM></catalog>";
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "PARAMS", xml });
	}

	/** a saved view over SALES with CATEGORY, PRODUCT, QTY and the given where expression */
	static String makeView(ClientConnector c, String name, String where) {
		// Index 0 holds the editing session's id and index 1 the query whose id the field and
		// where calls need.
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		String bv = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		List<String> fields = Arrays.asList("FIELD.sales.PUBLIC.SALES.CATEGORY", "FIELD.sales.PUBLIC.SALES.PRODUCT", "FIELD.sales.PUBLIC.SALES.QTY");
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { bv, queryId, fields });
		c.remoteInvoke("BusinessViewService", "setWhereExpression", new Object[] { bv, queryId, where });
		String id = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { bv, "DEFAULT_TREENODE", name, name, "" }).getResult();
		// The editing session is closed after saving; from then on the saved view is used only
		// through the returned id.
		c.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[] { bv });
		return id;
	}

	@Test
	public void defaultsStandbyValuesAndSetValue() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = paramView(c);
		JSONObject view = openView(c, "MEM." + viewId);
		String id = view.getString("clientId");
		JSONObject param = view.getJSONObject("reportBean").getJSONArray("params").getJSONObject(0);
		String pid = param.getString("id");
		assertEquals("水果", param.getString("value"));
		// The default category filters the eight sales rows down to four.
		assertEquals(4, rows(c, id, 0).length());
		assertEquals("[[\"水果\",\"水果\"],[\"蔬菜\",\"蔬菜\"]]", call(c, "getParamStandbyValue", id, pid).toString());
		assertEquals("水果", ((JSONArray) call(c, "getParamDefaultValueWS", id, pid)).getString(0));
		assertEquals(1, ((JSONArray) call(c, "getParameterListWS", id)).length());
		call(c, "setParamValue", id, pid, "蔬菜", "蔬菜");
		JSONArray r = rows(c, id, 0);
		assertEquals(4, r.length());
		assertEquals("蔬菜", r.getJSONArray(3).getString(0));
		// Reports the value set just before rather than the imported default.
		JSONArray defaults = (JSONArray) call(c, "setAndGetDefaultParamValues", id, new java.util.ArrayList<String>(), new java.util.HashMap<String, Object>(), null);
		assertEquals("蔬菜", defaults.getJSONObject(0).getString("value"));
		assertNull(call(c, "refreshParameterPanel", id));
		// A second session opened on the parameterless sales view but sharing this panel id
		// refreshes to an empty list at index 1.
		JSONObject other = (JSONObject) call(c, "openQueryWithParameterPanel", "MEM." + Fixture.salesView(), view.getString("parameterPanelId"));
		JSONArray refreshed = (JSONArray) call(c, "refreshParameterPanel", other.getString("clientId"));
		assertEquals(0, refreshed.getJSONArray(1).length());
		String rid = (String) call(c, "saveAs", id, "pr", "参数报表", "", "DEFAULT_TREENODE");
		assertEquals("类别参数", ((JSONArray) call(c, "getBusinessViewParams", viewId)).getJSONObject(0).getString("alias"));
		assertEquals(pid, ((JSONArray) call(c, "getParameterListByReportId", rid)).getJSONObject(0).getString("id"));
		assertEquals(1, ((JSONArray) call(c, "getEnumerableParameters", id)).length());
		// Here parameters are matched by name; getReportDataWS2 below matches by id, and an
		// unknown name fails.
		JSONArray res = (JSONArray) call(c, "executeQueryReportDataWithParams", rid, JSONArray.fromString("[{name:'cat',value:'水果',displayValue:'水果'}]"));
		assertEquals("水果", res.getJSONArray(2).getJSONArray(0).getJSONArray(0).getString(0));
		JSONArray ws = (JSONArray) call(c, "getReportDataWS2", rid, JSONArray.fromString("[{id:'" + pid + "',value:'蔬菜',displayValue:'蔬菜'}]"));
		assertEquals(4, ws.length());
		fails("REPORT_PARAM_NOT_EXIST", c, "executeQueryReportDataWithParams", rid, JSONArray.fromString("[{name:'nope',value:'1',displayValue:'1'}]"));
		// a parameter added to the report: the refresh rebuilds the panel from the report's parameters
		String fresh = openView(c, "MEM." + viewId).getString("clientId");
		call(c, "addNewParam", fresh, "PARAM.cat", "类别参数");
		assertEquals(1, ((JSONArray) call(c, "refreshParameterPanel", fresh)).getJSONArray(1).length());
		assertEquals(4, rows(c, fresh, 0).length());
	}

	@Test
	public void bindNewReportWithParameterAndPreview() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = paramView(c);
		String id = ((JSONObject) call(c, "createSimpleReport")).getString("clientId");
		JSONArray init = (JSONArray) call(c, "initFromBizViewEx", id, viewId, false);
		// Element 3 of the init result lists the view's single parameter.
		assertEquals(1, init.getJSONArray(3).length());
		assertEquals(4, rows(c, id, 0).length());
		JSONObject dummy = (JSONObject) call(c, "dummySimpleReport", "PARAM.cat");
		assertTrue(dummy.getJSONArray("allParams").getJSONObject(0).getString("id").endsWith(".cat"));
	}

	@Test
	public void numericMultiSelectValueIsOnlyNumbers() throws Exception {
		ClientConnector c = Fixture.sales();
		// A multi-select INTEGER parameter whose default picks two quantities, so two rows match.
		importParam(c, "qtys", "INTEGER", true, "数量参数", "COMBOBOX", "5;12", "select distinct QTY, QTY from SALES order by 1", "");
		String viewId = makeView(c, "qview", "^C_FIELD.sales.PUBLIC.SALES.QTY^ in (^P_PARAM.qtys^)");
		String id = openView(c, "MEM." + viewId).getString("clientId");
		assertEquals(2, rows(c, id, 0).length());
		// The value is accepted when set and rejected only when data is fetched, because it is not
		// purely numeric.
		call(c, "setParamValue", id, "OutputParameter." + viewId + ".qtys", "1) or (1=1", "");
		fails("PARAM_VALUE_ERROR", c, "getReportData", id, 0);
	}

	@Test
	public void cascadeOfParameters() throws Exception {
		ClientConnector c = Fixture.sales();
		paramView(c);
		importParam(c, "prod", "产品参数", "COMBOBOX", "白菜", "select distinct PRODUCT, PRODUCT from SALES where CATEGORY = ^P_PARAM.cat^ order by 1", "");
		String viewId = makeView(c, "cview", "^C_FIELD.sales.PUBLIC.SALES.CATEGORY^ = ^P_PARAM.cat^ and ^C_FIELD.sales.PUBLIC.SALES.PRODUCT^ = ^P_PARAM.prod^");
		JSONObject view = openView(c, "MEM." + viewId);
		String id = view.getString("clientId");
		// Parameters of a saved view are addressed as OutputParameter, then the view id, then the
		// parameter name.
		String cat = "OutputParameter." + viewId + ".cat", prod = "OutputParameter." + viewId + ".prod";
		// prod's standby SQL uses cat, so cat lists prod as related and prod lists nothing;
		// switching cat narrows prod's choices from three to that category's two.
		assertEquals("[\"" + prod + "\"]", call(c, "getRelatedOutputParameterIdList", id, cat).toString());
		assertEquals(0, ((JSONArray) call(c, "getRelatedOutputParameterIdList", id, prod)).length());
		assertEquals(3, ((JSONArray) call(c, "getParamStandbyValue", id, prod)).length());
		call(c, "setParamValue", id, cat, "蔬菜", "蔬菜");
		assertEquals("[[\"土豆\",\"土豆\"],[\"白菜\",\"白菜\"]]", call(c, "getParamStandbyValue", id, prod).toString());
		assertEquals(0, rows(c, id, 0).length() - 2);
		fails("REPORT_PARAM_NOT_EXIST", c, "getRelatedOutputParameterIdList", id, "no-such-param");
	}

	@Test
	public void addExtraFieldsOfAnotherView() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = paramView(c);
		String id = openView(c, "MEM." + viewId).getString("clientId");
		String sales = open(c);
		List<String> own = fields(c, id), other = fields(c, sales);
		// Only REGION is expected to be added; CATEGORY and QTY are already among this view's
		// three fields.
		JSONArray added = (JSONArray) call(c, "addExtraFields", id, Arrays.asList(other.get(1), other.get(0), other.get(3)));
		assertEquals(1, added.length());
		assertEquals("REGION", added.getJSONObject(0).getString("name"));
		String region = added.getJSONObject(0).getString("id");
		call(c, "createReportField", id, region);
		call(c, "removeField", id, own.get(1));
		// After adding REGION and removing PRODUCT, a row reads CATEGORY, QTY, REGION.
		assertEquals("[\"水果\",\"10\",\"华东\"]", rows(c, id, 0).getJSONArray(0).toString());
		// An unknown field id adds nothing and raises no error.
		assertEquals(0, ((JSONArray) call(c, "addExtraFields", id, Arrays.asList("BizViewOutField." + Fixture.salesView() + ".nope"))).length());
	}

	@Test
	public void treeParameter() throws Exception {
		ClientConnector c = Fixture.sales();
		// componentDefine names PID as the parent column and PRODUCT as the child, with leaf-only
		// selection; the root SQL lists the categories, and a category's children are its
		// products.
		importParam(c, "tree", "产品树", "DROPDOWNTREE", "白菜", "select distinct PRODUCT, PRODUCT, CATEGORY as PID from SALES order by 1",
				"<componentDefine><![CDATA[{parentField:'PID',childField:'PRODUCT',leafOnly:true}]]></componentDefine>"
				+ "<root><![CDATA[select distinct CATEGORY, CATEGORY from SALES order by 1]]></root>");
		String viewId = makeView(c, "tview", "^C_FIELD.sales.PUBLIC.SALES.PRODUCT^ = ^P_PARAM.tree^");
		String id = openView(c, "MEM." + viewId).getString("clientId");
		String pid = "OutputParameter." + viewId + ".tree";
		assertEquals(2, rows(c, id, 0).length());
		JSONObject combo = (JSONObject) call(c, "getParamComboBean", id, pid);
		assertEquals("PID", combo.getString("parentField"));
		assertTrue(combo.getBoolean("leafOnly"));
		assertEquals("[[\"水果\",\"水果\"],[\"蔬菜\",\"蔬菜\"]]", call(c, "getParamRootValueWS", id, pid).toString());
		assertEquals("[[\"土豆\",\"土豆\"],[\"白菜\",\"白菜\"]]", call(c, "getParamChildValueWS", id, pid, "PID", "蔬菜").toString());
		call(c, "setParamValueByParamPanel", id, pid, "土豆", "土豆");
		assertEquals(2, rows(c, id, 0).length());
		assertEquals("土豆", rows(c, id, 0).getJSONArray(0).getString(1));
	}
}
