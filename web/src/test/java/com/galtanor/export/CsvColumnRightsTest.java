/*
 * Saves a view of region, product and quantity and lets a second user open it. While that report
 * is still open, it rewrites the view's exported catalog XML so the product field's permissions
 * grant REF only to the administrator, then imports the XML back. The user's CSV export then shows
 * '--' in place of every product, and still does after the region column is hidden.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.web.Fixture;
import bof.web.WebSession;

public class CsvColumnRightsTest {

	@Test
	public void showsDashesForAFieldTheUserMayNotUseAlsoNextToAHiddenColumn() throws Exception {
		WebSession admin = new WebSession();
		JSONArray created = (JSONArray) admin.call("BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false);
		List<String> fields = new ArrayList<String>();
		for (String f : new String[] { "REGION", "PRODUCT", "QTY" }) {
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		}
		admin.call("BusinessViewService", "updateSelectFields", created.getString(0), created.getJSONObject(1).getString("id"), fields);
		String viewId = (String) admin.call("BusinessViewService", "saveAs", created.getString(0), "DEFAULT_TREENODE", "rightsview", "权限视图", "");
		admin.call("UserService", "createUser", "bob", "鲍勃", "", "bob", "");
		WebSession bob = new WebSession("bob", "bob");
		String clientId = ((JSONObject) bob.call("ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");
		// Data is fetched before the rights change, so the exports below run on a report opened
		// while the field was still usable.
		bob.call("ClientReportService", "getRawReportData", clientId, 0);

		// while bob has the report open, the PRODUCT field is granted to the administrator only
		String adminId = ((JSONObject) admin.call("UserService", "getUserByName", "admin")).getString("id");
		String xml = (String) admin.call("CatalogTreeModule", "exportCatalogElements", (Object) new String[] { viewId });
		// The search for PRODUCT starts at the first business view field element, so an earlier
		// match elsewhere in the XML is skipped.
		int field = xml.indexOf("name=\"PRODUCT\"", xml.indexOf("<BUSINESS_VIEW_FIELD"));
		int permissions = xml.indexOf("<permissions", field);
		int end = xml.indexOf(">", permissions) + 1;
		String grant = "<grant principal=\"" + adminId + "\" purview=\"REF\"/>";
		// The field's permissions element is replaced by one holding only the grant. If the
		// character before the tag's closing '>' is '/', the tag is self-closing and the rest of
		// the XML resumes right after it; otherwise it resumes after the matching closing tag.
		xml = xml.substring(0, permissions) + "<permissions>" + grant + "</permissions>"
				+ xml.substring(xml.charAt(end - 2) == '/' ? end : xml.indexOf("</permissions>", end) + "</permissions>".length());
		admin.call("CatalogTreeModule", "importCatalogElements", "DEFAULT_TREENODE", xml);
		String[] lines = new String(bob.export(clientId, "CSV", "delimiter=,"), "UTF-8").split("\r?\n");
		assertEquals("华东,--,10", lines[1]);
		String region = ExportServletTest.fieldId(bob, clientId, "地区");
		bob.call("ClientReportService", "setClientConfig", clientId, "{\"gridProp\":{\"fieldProps\":{\"" + region + "\":{\"visible\":false}}}}");
		lines = new String(bob.export(clientId, "CSV", "delimiter=,"), "UTF-8").split("\r?\n");
		// With region hidden the header has two columns and every row keeps its dashes, through
		// the eighth data row at index 8.
		assertEquals("产品,数量", lines[0]);
		assertEquals("--,10", lines[1]);
		assertEquals("--,7", lines[8]);
	}
}
