/*
 * Checks the publish-theme service for one group. A theme lists one catalog entry for each node id
 * given, with the node's name and an access flag. The group query says whether any theme exists
 * for that group. An update replaces the name and the catalog list. A node id with nothing behind
 * it is still listed, but marked deleted and given a placeholder name. Deleting the theme clears
 * the group's flag.
 */
package com.galtanor.client.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

public class CatalogPublishServiceTest {

	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("CatalogPublishService", method, args).getResult();
	}

	@Test
	public void publishesCatalogsToAGroup() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = Fixture.salesView();
		// The catalogs come back in the order of this list, so index 1 is expected to be the
		// fixture view.
		String id = (String) call(c, "createPublishTheme", "销售发布", "GROUP.sales", "说明", Arrays.asList("DEFAULT_TREENODE", viewId));
		JSONArray cats = ((JSONObject) call(c, "getPublishThemeById", id)).getJSONArray("catalogs");
		assertEquals(2, cats.length());
		assertEquals("销售视图", cats.getJSONObject(1).getString("catName"));
		assertEquals(Boolean.TRUE, cats.getJSONObject(1).get("accessible"));
		assertEquals(Boolean.TRUE, call(c, "isExistPublishThemeForGroup", "GROUP.sales"));
		assertEquals(Boolean.FALSE, call(c, "isExistPublishThemeForGroup", "GROUP.other"));

		// The missing node id checks that the theme keeps the entry rather than dropping it, so
		// two catalogs remain.
		call(c, "updatePublishTheme", id, "销售发布2", "GROUP.sales", "", Arrays.asList(viewId, "NO.SUCH.NODE"));
		JSONObject theme = (JSONObject) call(c, "getPublishThemeById", id);
		assertEquals("销售发布2", theme.getString("name"));
		cats = theme.getJSONArray("catalogs");
		assertEquals(2, cats.length());
		assertEquals("已经被删除", cats.getJSONObject(1).getString("catName"));
		assertEquals(Boolean.TRUE, cats.getJSONObject(1).get("deleted"));
		assertTrue(((JSONArray) call(c, "getAllPublishThemes")).toString().contains(id));
		call(c, "deletePublishThemeById", id);
		assertEquals(Boolean.FALSE, call(c, "isExistPublishThemeForGroup", "GROUP.sales"));
	}
}
