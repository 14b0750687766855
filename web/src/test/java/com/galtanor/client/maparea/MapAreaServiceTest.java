/*
 * Tests MapAreaService on a small tree of areas (one root, two children, one grandchild) as admin.
 * It covers child lists, updates, excluded child areas and cascading deletes. It ends with the
 * area count back where it started.
 */
package com.galtanor.client.maparea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.TestServer;

public class MapAreaServiceTest {

	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("MapAreaService", method, args).getResult();
	}

	@Test
	public void keepsATreeOfMapAreas() throws Exception {
		ClientConnector c = TestServer.admin();
		// Counts the areas already present so the final check can compare against them.
		int shipped = ((JSONArray) call(c, "getAllMapAreas")).length();
		// Arguments are id, title, parent id (null for a root), file, width and height, the sizes
		// given as strings.
		call(c, "createMapArea", "MA.cn", "中国", null, "china.swf", "800", "600", null);
		call(c, "createMapArea", "MA.bj", "北京", "MA.cn", "bj.swf", "400", "300", null);
		call(c, "createMapArea", "MA.sh", "上海", "MA.cn", "sh.swf", "400", "300", null);
		call(c, "createMapArea", "MA.pd", "浦东", "MA.sh", "", "200", "100", null);
		assertEquals(2, ((JSONArray) call(c, "getChildMapAreas", "MA.cn")).length());
		// A decimal width string is stored as a number, 410.5.
		call(c, "updateMapArea", "MA.bj", "北京市", "MA.cn", "bj.swf", "410.5", "300", null);
		JSONObject bj = (JSONObject) call(c, "getMapAreaById", "MA.bj");
		assertEquals("北京市", bj.getString("title"));
		assertEquals(410.5, bj.getDouble("width"), 0);
		// The unknown id in the list is skipped, leaving MA.sh as the first excluded child.
		call(c, "setExChildAreas", "MA.cn", new String[] { "MA.sh", "MA.nosuch" });
		assertEquals("MA.sh", ((JSONArray) call(c, "getExChildMapAreas", "MA.cn")).getJSONObject(0).getString("id"));
		// An unknown area gives null, not an error.
		assertNull(call(c, "getExChildMapAreas", "MA.nosuch"));

		call(c, "deleteMapArea", "MA.sh");
		// Deleting MA.sh also removes its child MA.pd.
		assertNull(call(c, "getMapAreaById", "MA.pd"));
		assertEquals(1, ((JSONArray) call(c, "getChildMapAreas", "MA.cn")).length());
		// Deleting an unknown id does not throw.
		call(c, "deleteMapArea", "MA.nosuch");
		call(c, "deleteMapArea", "MA.cn");
		// Deleting the root removes MA.bj with it, restoring the initial count.
		assertEquals(shipped, ((JSONArray) call(c, "getAllMapAreas")).length());
	}
}
