/*
 * Tests Excel templates and output parameters of business views, building catalog XML by hand and
 * importing it through CatalogTreeModule. newView creates a visual view over REGION, CATEGORY and
 * QTY with an optional where expression. reopen overwrites the saved view, closes the handle and
 * opens it again, so each call ends with a fresh client id and invalidates the one passed in.
 */
package com.galtanor.client.businessview;

import static com.galtanor.client.businessview.BusinessViewServiceTest.assertError;
import static com.galtanor.client.businessview.BusinessViewServiceTest.call;
import static com.galtanor.client.businessview.BusinessViewServiceTest.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

public class TemplateAndOutputParamTest {

	/**
	 * Wraps the given elements in a catalog root, the form importCatalogElements is given here.
	 */
	static void importXml(ClientConnector c, String parentId, String xml) {
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { parentId, "<catalog>" + xml + "</catalog>" });
	}

	static String newView(ClientConnector c, String where) {
		JSONArray created = (JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, false);
		String bv = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		call(c, "updateSelectFields", bv, queryId, fields("REGION", "CATEGORY", "QTY"));
		if (where != null) {
			call(c, "setWhereExpression", bv, queryId, where);
		}
		return bv;
	}

	static String reopen(ClientConnector c, String bv, String viewId) {
		call(c, "overwrite", bv, viewId, "");
		call(c, "closeBusinessView", bv);
		// Callers must switch to the returned id, since the passed one is closed.
		return ((JSONArray) call(c, "openBusinessView", viewId)).getString(0);
	}

	/** the designer keeps, redefines and drops the Excel template a view got through the catalog import */
	@Test
	public void editsTheExcelTemplateOfAView() throws Exception {
		ClientConnector c = Fixture.sales();
		String bv = newView(c, null);
		String viewId = (String) call(c, "saveAs", bv, "DEFAULT_TREENODE", "tpl_design", "模板设计", "");
		assertFalse((Boolean) call(c, "hasExcelTemplate", bv));
		assertNull(call(c, "getExcel", bv));
		call(c, "closeBusinessView", bv);
		String xml = (String) c.remoteInvoke("CatalogTreeModule", "exportCatalogElements", new Object[] { new String[] { viewId } }).getResult();
		// lastIndexOf("</") finds the final closing tag; searching again from just before it finds
		// the closing tag that precedes it. The template element is inserted there, inside the
		// element that tag closes.
		int end = xml.lastIndexOf("</", xml.lastIndexOf("</") - 1);
		Base64.Encoder b64 = Base64.getEncoder();
		// The template payload is base64 of three bytes, and the define is base64 of the UTF-8
		// bytes of "<template/>".
		xml = xml.substring(0, end) + "<excelTemplate><template>" + b64.encodeToString(new byte[] { 1, 2, 3 }) + "</template><define>"
				+ b64.encodeToString("<template/>".getBytes("UTF-8")) + "</define></excelTemplate>" + xml.substring(end);
		// After importing over the same id, opening viewId shows the template, so the stored view
		// is replaced.
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "DEFAULT_TREENODE", xml });

		// saving without touching the template keeps it
		bv = reopen(c, ((JSONArray) call(c, "openBusinessView", viewId)).getString(0), viewId);
		assertTrue((Boolean) call(c, "hasExcelTemplate", bv));
		assertEquals("<template/>", call(c, "getExcel", bv));
		String define = "<template><body field-data-start-row='2'/></template>";
		call(c, "setExcelDefine", bv, define);
		assertEquals(define, call(c, "getExcel", bv));
		bv = reopen(c, bv, viewId);
		assertEquals(define, call(c, "getExcel", bv));
		// delExcelTemplate returns true only when a template existed; a second call returns false.
		assertTrue((Boolean) call(c, "delExcelTemplate", bv));
		assertFalse((Boolean) call(c, "hasExcelTemplate", bv));
		assertFalse((Boolean) call(c, "delExcelTemplate", bv));
		assertError("BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND", c, "setExcelDefine", bv, define);
		// The deletion persists through overwrite and reopen.
		bv = reopen(c, bv, viewId);
		assertFalse((Boolean) call(c, "hasExcelTemplate", bv));
		call(c, "closeBusinessView", bv);
	}

	/** business theme "rn" over SALES with the attribute BIZATTR.sales.rn.cat (商品类别 = CATEGORY) */
	public static void importTheme(ClientConnector c) {
		importXml(c, "DEFAULT_TREENODE", "<BUSINESS_THEME id='BT.rn' name='rn' alias='主题' dsID='DS.sales'><BUSINESS_OBJECT id='BO.rn' name='o' alias='对象'>"
				+ "<BUSINESS_ATTRIBUTE id='BIZATTR.sales.rn.cat' name='cat' alias='商品类别'><expression>^C_" + BusinessViewServiceTest.F
				+ "CATEGORY^</expression></BUSINESS_ATTRIBUTE></BUSINESS_OBJECT></BUSINESS_THEME>");
	}

	/**
	 * Builds a STRING textbox parameter bound to DS.sales with a constant default; the standBy
	 * text goes into CDATA, so SQL with quotes or ^ markers needs no escaping.
	 */
	static String param(String name, String standBy) {
		return "<PARAM id='PARAM." + name + "' name='" + name + "' alias='参数" + name + "' desc='' paramType='STRING' componentType='TEXTBOX'"
				+ " standByType='SQL' defaultType='CONST' isDisplay='true' mulSelect='false' isManual='true' dsID='DS.sales'>"
				+ "<default>水果</default><standBy><![CDATA[" + standBy + "]]></standBy></PARAM>";
	}

	/** a raw SQL view that embeds another one (^T_^) asks for the embedded view's parameters too */
	@Test
	public void reportsTheParametersOfAnEmbeddedRawSqlView() throws Exception {
		ClientConnector c = Fixture.sales();
		importXml(c, "PARAMS", param("rawcat", ""));
		String bv = ((JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, true)).getString(0);
		// The inner raw query depends on the rawcat parameter.
		call(c, "createRawSqlQuery", bv, "select PRODUCT from SALES where CATEGORY = ^P_PARAM.rawcat^");
		String inner = (String) call(c, "saveAs", bv, "DEFAULT_TREENODE", "raw_inner", "内层", "");
		call(c, "closeBusinessView", bv);
		bv = ((JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, true)).getString(0);
		// ^T_<viewId>^ embeds the saved inner view as a table.
		call(c, "createRawSqlQuery", bv, "select PRODUCT from (^T_" + inner + "^) t");
		JSONArray ops = (JSONArray) call(c, "getOutputParameters", bv);
		// The outer query uses no parameter itself, so its single output parameter comes from the
		// embedded view.
		assertEquals(1, ops.length());
		assertEquals("参数rawcat", ops.getJSONObject(0).getString("alias"));
		call(c, "closeBusinessView", bv);
	}

	/** the last output parameter takes the alias of the business attribute it was made from and is no longer public */
	@Test
	public void renamesTheLastOutputParameterAfterABusinessAttribute() throws Exception {
		ClientConnector c = Fixture.sales();
		// rncomb's standBy SQL refers to rncat, which makes it a parameter combined with another
		// one.
		importXml(c, "PARAMS", param("rnreg", "") + param("rncat", "select distinct CATEGORY from SALES")
				+ param("rncomb", "select PRODUCT from SALES where CATEGORY = ^P_PARAM.rncat^"));
		importTheme(c);
		// Parameter order follows the where text: rnreg becomes output parameter 0 and rncat
		// output parameter 1.
		String bv = newView(c, "^C_" + BusinessViewServiceTest.F + "REGION^ = ^P_PARAM.rnreg^ and ^C_" + BusinessViewServiceTest.F
				+ "CATEGORY^ = ^P_PARAM.rncat^");
		// an unknown attribute or a parameter combined with another one changes nothing
		call(c, "reNameOutputParameters", bv, "BIZATTR.sales.rn.none", "PARAM.rncat");
		call(c, "reNameOutputParameters", bv, "BIZATTR.sales.rn.cat", "PARAM.rncomb");
		JSONArray ops = (JSONArray) call(c, "getOutputParameters", bv);
		assertEquals("参数rncat", ops.getJSONObject(1).getString("alias"));
		assertTrue(ops.getJSONObject(1).getBoolean("publicParam"));

		// This time the attribute exists and the parameter is the one used in the where clause, so
		// the rename applies.
		call(c, "reNameOutputParameters", bv, "BIZATTR.sales.rn.cat", "PARAM.rncat");
		call(c, "createWarning", bv, "w", "^C_" + BusinessViewServiceTest.F + "QTY^ > 5", "");
		String viewId = (String) call(c, "saveAs", bv, "DEFAULT_TREENODE", "rn_view", "改名", "");
		call(c, "closeBusinessView", bv);
		bv = ((JSONArray) call(c, "openBusinessView", viewId)).getString(0);
		ops = (JSONArray) call(c, "getOutputParameters", bv);
		JSONObject first = ops.getJSONObject(0), last = ops.getJSONObject(1);
		assertEquals("参数rnreg", first.getString("alias"));
		assertTrue(first.getBoolean("publicParam"));
		assertEquals("OutputParameter." + viewId + ".rncat", last.getString("id"));
		assertEquals("商品类别", last.getString("alias"));
		assertFalse(last.getBoolean("publicParam"));
		call(c, "closeBusinessView", bv);
	}
}
