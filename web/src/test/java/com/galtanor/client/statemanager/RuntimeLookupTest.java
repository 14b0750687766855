/*
 * Builds a business view over the sales fixture whose where-expression mixes a business-attribute
 * reference with a plain text-field condition. It saves the view, reopens it as a report and
 * checks that exactly three rows come back. The theme is imported before the view is created
 * because the condition refers to an attribute through it.
 */
package com.galtanor.client.statemanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

import com.galtanor.client.businessview.TemplateAndOutputParamTest;

/** the runtime context finds a business attribute referenced in a view's condition through the attribute id's theme name */
public class RuntimeLookupTest {

	/**
	 * Passes the variable arguments through as the remote method's argument array and returns only
	 * the result part of the reply.
	 */
	static Object call(ClientConnector c, String service, String method, Object... args) {
		return c.remoteInvoke(service, method, args).getResult();
	}

	@Test
	public void filtersAViewByABusinessAttribute() throws Exception {
		ClientConnector c = Fixture.sales();
		TemplateAndOutputParamTest.importTheme(c);
		// The reply's first element is the designer's client id and its second holds the query
		// object; both are needed to edit the selection and the condition.
		JSONArray created = (JSONArray) call(c, "BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false);
		String bv = created.getString(0), queryId = created.getJSONObject(1).getString("id");
		call(c, "BusinessViewService", "updateSelectFields", bv, queryId,
				Arrays.asList("FIELD.sales.PUBLIC.SALES.PRODUCT", "FIELD.sales.PUBLIC.SALES.QTY"));
		// Terms between carets are field references: the C_BIZATTR term is looked up at runtime
		// through the attribute id's theme name, and the C_TEXT_FIELD term names QTY. A row
		// appears only when both conditions hold.
		call(c, "BusinessViewService", "setWhereExpression", bv, queryId, "^C_BIZATTR.sales.rn.cat^ = '水果' and ^C_TEXT_FIELD.QTY^ > 4");
		String viewId = (String) call(c, "BusinessViewService", "saveAs", bv, "DEFAULT_TREENODE", "rt_lookup", "属性过滤", "");
		call(c, "BusinessViewService", "closeBusinessView", bv);
		// The saved view is opened under its id with a MEM. prefix, and the reply's clientId
		// identifies the open report in the data request.
		String id = ((JSONObject) call(c, "ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");
		// Page 0 of the report data comes back wrapped in an outer array whose first element holds
		// the rows.
		JSONArray rows = ((JSONArray) call(c, "ClientReportService", "getReportData", id, 0)).getJSONArray(0);
		// The row text is the failure message, so unexpected rows are shown when the count is
		// wrong.
		assertEquals(rows.toString(), 3, rows.length());
	}
}
