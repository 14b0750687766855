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

	private static String view;

	static synchronized String paramView(ClientConnector c) throws Exception {
		if (view != null)
			return view;
		String xml = "<catalog><PARAM id='PARAM.cat' name='cat' alias='类别参数' desc='' paramType='STRING' componentType='COMBOBOX'"
				+ " standByType='SQL' defaultType='CONST' isDisplay='true' mulSelect='false' isManual='false' dsID='DS.sales'>"
				+ "<default><![CDATA[水果]]></default><standBy><![CDATA[select distinct CATEGORY, CATEGORY from SALES order by 1]]></standBy></PARAM></catalog>";
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "PARAMS", xml });
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		String bv = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		java.util.List<String> fields = new java.util.ArrayList<String>();
		for (String f : new String[] { "CATEGORY", "PRODUCT", "QTY" })
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { bv, queryId, fields });
		c.remoteInvoke("BusinessViewService", "setWhereExpression", new Object[] { bv, queryId, "^C_FIELD.sales.PUBLIC.SALES.CATEGORY^ = ^P_PARAM.cat^" });
		view = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { bv, "DEFAULT_TREENODE", "pview", "参数视图", "" }).getResult();
		c.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[] { bv });
		return view;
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
		assertEquals(4, rows(c, id, 0).length());
		assertEquals("[[\"水果\",\"水果\"],[\"蔬菜\",\"蔬菜\"]]", call(c, "getParamStandbyValue", id, pid).toString());
		assertEquals("水果", ((JSONArray) call(c, "getParamDefaultValueWS", id, pid)).getString(0));
		assertEquals(1, ((JSONArray) call(c, "getParameterListWS", id)).length());
		call(c, "setParamValue", id, pid, "蔬菜", "蔬菜");
		JSONArray r = rows(c, id, 0);
		assertEquals(4, r.length());
		assertEquals("蔬菜", r.getJSONArray(3).getString(0));
		assertNull(call(c, "refreshParameterPanel", id));
		JSONObject other = (JSONObject) call(c, "openQueryWithParameterPanel", "MEM." + Fixture.salesView(), view.getString("parameterPanelId"));
		JSONArray refreshed = (JSONArray) call(c, "refreshParameterPanel", other.getString("clientId"));
		assertEquals(0, refreshed.getJSONArray(1).length());
		String rid = (String) call(c, "saveAs", id, "pr", "参数报表", "", "DEFAULT_TREENODE");
		assertEquals("类别参数", ((JSONArray) call(c, "getBusinessViewParams", viewId)).getJSONObject(0).getString("alias"));
		assertEquals(pid, ((JSONArray) call(c, "getParameterListByReportId", rid)).getJSONObject(0).getString("id"));
		assertEquals(1, ((JSONArray) call(c, "getEnumerableParameters", id)).length());
		JSONArray res = (JSONArray) call(c, "executeQueryReportDataWithParams", rid, JSONArray.fromString("[{name:'cat',value:'水果',displayValue:'水果'}]"));
		assertEquals("水果", res.getJSONArray(2).getJSONArray(0).getJSONArray(0).getString(0));
		JSONArray ws = (JSONArray) call(c, "getReportDataWS2", rid, JSONArray.fromString("[{id:'" + pid + "',value:'蔬菜',displayValue:'蔬菜'}]"));
		assertEquals(4, ws.length());
		fails("REPORT_PARAM_NOT_EXIST", c, "executeQueryReportDataWithParams", rid, JSONArray.fromString("[{name:'nope',value:'1',displayValue:'1'}]"));
	}

	@Test
	public void bindNewReportWithParameterAndPreview() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = paramView(c);
		String id = ((JSONObject) call(c, "createSimpleReport")).getString("clientId");
		JSONArray init = (JSONArray) call(c, "initFromBizViewEx", id, viewId, false);
		assertEquals(1, init.getJSONArray(3).length());
		assertEquals(4, rows(c, id, 0).length());
		JSONObject dummy = (JSONObject) call(c, "dummySimpleReport", "PARAM.cat");
		assertTrue(dummy.getJSONArray("allParams").getJSONObject(0).getString("id").endsWith(".cat"));
	}

	@Test
	public void cascadeOfParameters() throws Exception {
		ClientConnector c = Fixture.sales();
		paramView(c);
		String xml = "<catalog><PARAM id='PARAM.prod' name='prod' alias='产品参数' desc='' paramType='STRING' componentType='COMBOBOX'"
				+ " standByType='SQL' defaultType='CONST' isDisplay='true' mulSelect='false' isManual='false' dsID='DS.sales'>"
				+ "<default><![CDATA[白菜]]></default><standBy><![CDATA[select distinct PRODUCT, PRODUCT from SALES where CATEGORY = ^P_PARAM.cat^ order by 1]]></standBy></PARAM></catalog>";
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "PARAMS", xml });
		JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		String bv = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		java.util.List<String> fields = new java.util.ArrayList<String>();
		for (String f : new String[] { "CATEGORY", "PRODUCT", "QTY" })
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { bv, queryId, fields });
		c.remoteInvoke("BusinessViewService", "setWhereExpression", new Object[] { bv, queryId,
				"^C_FIELD.sales.PUBLIC.SALES.CATEGORY^ = ^P_PARAM.cat^ and ^C_FIELD.sales.PUBLIC.SALES.PRODUCT^ = ^P_PARAM.prod^" });
		String viewId = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { bv, "DEFAULT_TREENODE", "cview", "级联视图", "" }).getResult();
		JSONObject view = openView(c, "MEM." + viewId);
		String id = view.getString("clientId");
		String cat = "OutputParameter." + viewId + ".cat", prod = "OutputParameter." + viewId + ".prod";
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
		JSONArray added = (JSONArray) call(c, "addExtraFields", id, Arrays.asList(other.get(1), other.get(0), other.get(3)));
		assertEquals(1, added.length());
		assertEquals("REGION", added.getJSONObject(0).getString("name"));
		String region = added.getJSONObject(0).getString("id");
		call(c, "createReportField", id, region);
		call(c, "removeField", id, own.get(1));
		assertEquals("[\"水果\",\"10\",\"华东\"]", rows(c, id, 0).getJSONArray(0).toString());
		assertEquals(0, ((JSONArray) call(c, "addExtraFields", id, Arrays.asList("BizViewOutField." + Fixture.salesView() + ".nope"))).length());
	}
}
