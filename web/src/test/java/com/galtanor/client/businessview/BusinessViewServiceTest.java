/*
 * Drives the remote BusinessViewService end to end through a ClientConnector from Fixture.sales().
 * Each test creates a view, which returns a client id (a session handle) and a main query id, and
 * edits it through those ids. It then saves with saveAs or overwrite, closes the handle, and
 * reopens the stored view id to prove the edits persisted. The stored view id differs from every
 * client id, and a closed client id is rejected afterwards. The static helpers are shared with the
 * other business view test classes.
 */
package com.galtanor.client.businessview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;

public class BusinessViewServiceTest {

	/**
	 * Prefix of the tree ids of the SALES table columns; fields() and the ^C_ markers in
	 * expressions append a column name to it.
	 */
	static final String F = "FIELD.sales.PUBLIC.SALES.";

	/**
	 * Every call in these tests goes to the "BusinessViewService" service and returns only the
	 * unwrapped result. A server-side failure surfaces as a RemoteException, which assertError
	 * relies on.
	 */
	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("BusinessViewService", method, args).getResult();
	}

	/**
	 * The fail() call sits inside the try, but the AssertionError it throws is not a
	 * RemoteException, so it escapes the catch and still fails the test.
	 */
	static void assertError(String code, ClientConnector c, String method, Object... args) {
		try {
			call(c, method, args);
			fail(method + " should fail with " + code);
		} catch (RemoteException e) {
			// The code is matched with ": " before it and a space after it, so only the whole code
			// token counts, not a longer code that merely contains it.
			assertTrue(e.getMessage(), e.getMessage().contains(": " + code + " "));
		}
	}

	/**
	 * Example: fields("REGION", "QTY") gives [F + "REGION", F + "QTY"] as a fixed-size list from
	 * Arrays.asList.
	 */
	static List<String> fields(String... cols) {
		String[] ids = new String[cols.length];
		for (int i = 0; i < cols.length; i++) {
			ids[i] = F + cols[i];
		}
		return Arrays.asList(ids);
	}

	@Test
	public void designsSavesAndOpensAVisualQuery() throws Exception {
		ClientConnector c = Fixture.sales();
		// With false a visual designer view is created; the text and raw SQL tests pass true.
		// Index 0 of the result is the client id and index 1 is the main query, whose "id"
		// addresses it in later calls.
		JSONArray created = (JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, false);
		String clientId = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		call(c, "updateSelectFields", clientId, queryId, fields("REGION", "CATEGORY", "QTY"));
		assertEquals(3, ((JSONArray) call(c, "getSelectedFieldsOfQuery", clientId, queryId)).length());
		// Removing a selected field also drops its output field, so three selected fields leave
		// two outputs.
		call(c, "removeSelectField", clientId, queryId, F + "CATEGORY");
		assertEquals(2, ((JSONArray) call(c, "getOutputFieldList", clientId)).length());
		// Fields inside expressions are written as ^C_<fieldId>^ markers; the Chinese literal
		// checks that non-ASCII text reaches the SQL unchanged.
		call(c, "setWhereExpression", clientId, queryId, "^C_" + F + "QTY^ > 5 and ^C_" + F + "REGION^ = '华东'");
		String sql = (String) call(c, "getSqlString", clientId);
		// (?s) lets .* cross line breaks, so the check only fixes the order of select, from and
		// where parts, wherever the generated SQL wraps.
		assertTrue(sql, sql.matches("(?s)select .*REGION.*QTY.* from .*SALES.* where .*QTY.* > 5 and .*REGION.* = '华东'.*"));
		String viewId = (String) call(c, "saveAs", clientId, "DEFAULT_TREENODE", "bvs_design", "设计测试", "描述");
		call(c, "closeBusinessView", clientId);

		// The reopened result carries a new client id, the data source id and a one-entry JSON
		// object.
		JSONArray opened = (JSONArray) call(c, "openBusinessView", viewId);
		String openId = opened.getString(0);
		assertEquals(Fixture.DATA_SOURCE, opened.getString(1));
		assertEquals(1, ((JSONObject) opened.get(2)).length());
		assertEquals(viewId, call(c, "getBOIdByClientId", openId));
		// SQL read from the stored view must equal what the designer produced before saving.
		assertEquals(sql, call(c, "getSQLStringByBusinessViewId", viewId));
		call(c, "closeBusinessView", openId);
		// Once closed, the client id no longer resolves and calls on it fail with
		// BUSINESSVIEW_CLIENT_ERROR.
		assertError("BUSINESSVIEW_CLIENT_ERROR", c, "getSqlString", openId);
	}

	@Test
	public void parsesFieldParameterAndFunctionMarkersOfAWhereExpression() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONArray created = (JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, false);
		String clientId = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		call(c, "updateSelectFields", clientId, queryId, fields("REGION", "QTY"));
		// Uses all three marker kinds: ^C_ for a field, ^P_ for a parameter and ^F_ for a function
		// call, the last written without a closing caret.
		String where = "^C_" + F + "QTY^ > ^P_PARAM.minqty^ and ^C_" + F + "REGION^ = ^F_GetUserProperty('dept')";
		call(c, "setWhereExpression", clientId, queryId, where);
		assertEquals(where, call(c, "getWhereExpression", clientId, queryId));
		String sql = (String) call(c, "getSqlString", clientId);
		// The generated SQL keeps the markers verbatim in the select list, gives each column a
		// word alias, aliases the table, and wraps the where text in parentheses.
		assertTrue(sql, sql.matches("select \\^C_" + F + "REGION\\^ as \\w+, \\^C_" + F + "QTY\\^ as \\w+ from PUBLIC.SALES \\w+ where \\(.*\\)"));
		assertTrue(sql, sql.endsWith("where (" + where + ")"));
		JSONArray nodes = ((JSONObject) call(c, "getExpressions", clientId, queryId)).getJSONArray("where");
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < nodes.length(); i++) {
			types.append(nodes.getJSONObject(i).getString("type")).append(' ');
		}
		// Traced over the where text: QTY field, " > " text, minqty parameter, " and " text,
		// REGION field, " = " text, function. startsWith tolerates any further nodes after the
		// function.
		assertTrue(types.toString(), types.toString().startsWith("FIELD TEXT PARAM TEXT FIELD TEXT FUNCTION "));
		// A marker with no closing caret is accepted when set; the syntax error only appears when
		// SQL is generated.
		call(c, "setWhereExpression", clientId, queryId, "^C_" + F + "QTY > 1");
		assertError("EXPR_SYNTAX_ERROR", c, "getSqlString", clientId);
		call(c, "closeBusinessView", clientId);
	}

	@Test
	public void editsOutputFieldsCalcFieldsWarningsAndLayout() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONArray created = (JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, false);
		String clientId = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		call(c, "updateSelectFields", clientId, queryId, fields("CATEGORY", "PRODUCT", "AMOUNT"));
		JSONArray outs = (JSONArray) call(c, "getOutputFieldList", clientId);
		assertEquals(3, outs.length());
		// Output fields follow the select order, so index 2 is AMOUNT.
		String amountOut = outs.getJSONObject(2).getString("id");
		call(c, "setOutputFieldInfo", clientId, amountOut, "alias", "金额");
		assertEquals("金额", ((JSONObject) call(c, "getOutputFieldByID", clientId, amountOut)).getString("alias"));
		// An unknown property name is rejected rather than ignored.
		assertError("BUSINESSVIEW_SET_PROP_ERROR", c, "setOutputFieldInfo", clientId, amountOut, "noSuchProperty", "x");
		// Applying COUNT to PRODUCT changes the data type of its output field (index 1) to
		// INTEGER.
		call(c, "setSelectFieldInfo", clientId, queryId, F + "PRODUCT", "产品数", "COUNT", "");
		assertEquals("INTEGER", ((JSONObject) call(c, "getOutputFieldByID", clientId, outs.getJSONObject(1).getString("id"))).getString("dataType"));
		// Holds one entry per output field. An entry has the form <outputFieldId>@@##<aggregate>,
		// so index 2 refers to AMOUNT.
		JSONArray agg = (JSONArray) call(c, "getOutputFieldAggregateInfo", clientId);
		assertEquals(3, agg.length());
		call(c, "setOutputFieldAggregateInfo", clientId, Arrays.asList(amountOut + "@@##SUM"));
		assertTrue(((JSONArray) call(c, "getOutputFieldAggregateInfo", clientId)).getString(2).endsWith("@@##SUM"));

		// Calc field expressions refer to output field ids, not tree field ids; each call returns
		// the new calc field's id.
		String calc1 = (String) call(c, "createBusinessViewCalcField", clientId, "price", "单价", "DOUBLE", "", "", "^C_" + amountOut + "^ / 2", null, "", true);
		String calc2 = (String) call(c, "createBusinessViewCalcField", clientId, "double", "双倍", "DOUBLE", "", "", "^C_" + amountOut + "^ * 2", null, "", true);
		call(c, "updateBusinessViewCalcField", clientId, calc1, "price", "半价", "DOUBLE", "", "", "^C_" + amountOut + "^ / 2", null, "", true);
		assertEquals("半价", ((JSONObject) call(c, "getBusinessViewCalcFieldInfo", clientId, calc1)).getString("alias"));
		call(c, "deleteBusinessViewCalcField", clientId, calc2);
		assertEquals(1, ((JSONArray) call(c, "getBusinessViewCalcFieldList", clientId)).length());

		String w1 = (String) call(c, "createWarning", clientId, "高", "^C_" + amountOut + "^ > 50", "color:red");
		String w2 = (String) call(c, "createWarning", clientId, "低", "^C_" + amountOut + "^ < 20", "color:blue");
		call(c, "updateWarning", clientId, w2, "很低", "^C_" + amountOut + "^ < 10", "color:green");
		assertEquals("很低", ((JSONObject) call(c, "getWarning", clientId, w2)).getString("name"));
		// removeWarning reports success with TRUE, leaving w2 as the only warning.
		assertEquals(Boolean.TRUE, call(c, "removeWarning", clientId, w1));
		assertEquals(1, ((JSONArray) call(c, "getWarnings", clientId)).length());

		call(c, "setMultiHeaders", clientId, "<headers><h name='a'/></headers>");
		call(c, "setParamLayout", clientId, "<layout cols='2'/>");
		assertEquals(Boolean.FALSE, call(c, "hasExcelTemplate", clientId));
		// Without a template attached, setting an Excel define fails instead of creating one.
		assertError("BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND", c, "setExcelDefine", clientId, "<excel/>");
		String viewId = (String) call(c, "saveAs", clientId, "DEFAULT_TREENODE", "bvs_fields", "字段测试", "");
		call(c, "closeBusinessView", clientId);

		// The reopened view must carry the headers, layout, warning, calc field and alias set
		// before saveAs.
		String openId = ((JSONArray) call(c, "openBusinessView", viewId)).getString(0);
		assertEquals("<headers><h name='a'/></headers>", call(c, "getMultiHeaders", openId));
		assertEquals("<layout cols='2'/>", call(c, "getParamLayout", openId));
		assertEquals(1, ((JSONArray) call(c, "getWarnings", openId)).length());
		assertEquals(1, ((JSONArray) call(c, "getBusinessViewCalcFieldList", openId)).length());
		assertEquals("金额", ((JSONArray) call(c, "getOutputFieldList", openId)).getJSONObject(2).getString("alias"));
		call(c, "closeBusinessView", openId);
	}

	@Test
	public void editsTextAndRawSqlQueries() throws Exception {
		ClientConnector c = Fixture.sales();
		// true creates a view without a visual main query; text and raw SQL queries are attached
		// to it explicitly.
		String clientId = ((JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, true)).getString(0);
		call(c, "createTextQuery", clientId, "select REGION from SALES");
		call(c, "setTextQueryValue", clientId, "select REGION, sum(QTY) as Q from SALES group by REGION\r\n");
		// Trailing CR/LF is stripped from the stored text.
		assertEquals("select REGION, sum(QTY) as Q from SALES group by REGION", call(c, "getTextQueryValue", clientId));
		String viewId = (String) call(c, "saveAs", clientId, "DEFAULT_TREENODE", "bvs_text", "文本查询", "");
		assertEquals("select REGION, sum(QTY) as Q from SALES group by REGION", call(c, "getSQLStringByBusinessViewId", viewId));
		call(c, "closeBusinessView", clientId);

		String rawId = ((JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, true)).getString(0);
		call(c, "createRawSqlQuery", rawId, "select CATEGORY from SALES");
		// Trailing line breaks are dropped, but the SQL comment and its pipe characters are kept
		// as written.
		call(c, "setRawSqlQueryValue", rawId, "select CATEGORY, PRODUCT from SALES -- a|b|\r\n\n");
		assertEquals("select CATEGORY, PRODUCT from SALES -- a|b|", call(c, "getRawSqlQueryValue", rawId));
		assertTrue(((String) call(c, "getFormatedSqlString", rawId)).contains("CATEGORY"));
		call(c, "closeBusinessView", rawId);

		// A script passes as long as one statement is a select, and a WITH query also passes; two
		// statements with no select fail.
		call(c, "checkTextQueryValid", "update SALES set QTY = 1;\nselect * from SALES");
		call(c, "checkTextQueryValid", "with t as (select 1 from SALES) select * from t");
		assertError("BUSINESSVIEW_SELECT_FIELD_NULL", c, "checkTextQueryValid", "update SALES set QTY = 1; delete from SALES");
	}

	@Test
	public void overwritesAndDeletesASavedView() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONArray created = (JSONArray) call(c, "createBusinessView", Fixture.DATA_SOURCE, false);
		String clientId = created.getString(0);
		String queryId = created.getJSONObject(1).getString("id");
		call(c, "updateSelectFields", clientId, queryId, fields("REGION", "QTY"));
		// Saving into an unknown folder fails but leaves the view open, so the next saveAs still
		// works.
		assertError("CATALOG_ELEMENT_NOT_FOUND", c, "saveAs", clientId, "NO_SUCH_FOLDER", "bvs_x", "x", "");
		String viewId = (String) call(c, "saveAs", clientId, "DEFAULT_TREENODE", "bvs_over", "覆盖测试", "");
		call(c, "closeBusinessView", clientId);

		String openId = ((JSONArray) call(c, "openBusinessView", viewId)).getString(0);
		JSONObject perm = (JSONObject) call(c, "getPermission", true, viewId);
		assertEquals(Boolean.TRUE, perm.get("write"));
		// The query id from the first session still addresses the main query after save and
		// reopen.
		call(c, "updateSelectFields", openId, queryId, fields("REGION", "QTY", "AMOUNT"));
		// overwrite stores into the existing view and returns the same id.
		assertEquals(viewId, call(c, "overwrite", openId, viewId, "新描述"));
		call(c, "closeBusinessView", openId);
		String delId = ((JSONArray) call(c, "openBusinessView", viewId)).getString(0);
		assertEquals(3, ((JSONArray) call(c, "getSelectedFieldsOfQuery", delId, queryId)).length());
		assertEquals(3, ((JSONArray) call(c, "getOutputFieldList", delId)).length());
		call(c, "delete", delId, "");
		// After delete, the stored id can no longer be opened.
		assertError("BUSINESSVIEW_VIEW_DELETED", c, "openBusinessView", viewId);
	}
}
