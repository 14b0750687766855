/*
 * Checks the portal helper over an admin connection. Pages are created under the portal root, and
 * a report portlet added to two pages must appear in their layout XML. A layout can be overwritten
 * with new XML. The self portal can point at another page and then lists that page's children.
 * Once the reference is removed, the self portal falls back to a default layout. An unknown page
 * id must fail with a RemoteException carrying the not-exist code.
 */
package com.galtanor.client.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.TestServer;

public class PortalServiceHelperTest {

	/**
	 * Returns the remote result untyped, so each caller casts it to the JSON or String type it
	 * expects; a RemoteException raised inside reaches the caller unchanged.
	 */
	static Object call(ClientConnector c, String method, Object... args) {
		return c.remoteInvoke("PortalServiceHelper", method, args).getResult();
	}

	@Test
	public void buildsPagesLayoutsAndReferences() throws Exception {
		ClientConnector c = TestServer.admin();
		JSONArray roots = (JSONArray) call(c, "getPortalEditRootElements");
		assertEquals("PORTAL_PAGE", roots.getJSONObject(0).getString("id"));
		// The second root is the self portal, whose id is generated, so only its prefix can be
		// checked.
		String self = roots.getJSONObject(1).getString("id");
		assertTrue(self, self.startsWith("SELF_PORTAL_"));
		// The last argument is the position among siblings, so p1 goes at 0 and p2 at 1.
		String p1 = ((JSONObject) call(c, "createPortalPage", "PORTAL_PAGE", "p1", "页面一", "", "PORTAL_PAGE", null, 0)).getString("id");
		String p2 = ((JSONObject) call(c, "createPortalPage", "PORTAL_PAGE", "p2", "页面二", "", "PORTAL_PAGE", null, 1)).getString("id");
		call(c, "addReportToLayout", Arrays.asList(p1, p2), "REPORT.r1", "销售报表");
		assertTrue(((String) call(c, "getLayout", p2)).contains("<cols isFirstCol=\"true\"><portlet height=\"200px\" name=\"销售报表\" type=\"report\"><report autorefresh=\"true\" id=\"REPORT.r1\" ishidetoolbar=\"true\"/></portlet></cols>"));
		call(c, "updateLayout", p1, "<layout/>");
		assertEquals("<layout/>", call(c, "getLayout", p1));

		String sub = ((JSONObject) call(c, "createPortalPage", p2, "p21", "子页", "", "PORTAL_PAGE", null, 0)).getString("id");
		// Once the self portal refers to p2, its children resolve to p2's children, so the sub
		// page created just above comes back first.
		call(c, "setPageToRef", self, p2);
		assertEquals(sub, ((JSONArray) call(c, "getPortalViewChildElements", self)).getJSONObject(0).getString("id"));
		assertTrue(((JSONArray) call(c, "getPortalViewRootElements")).toString().contains(sub));
		call(c, "removeRef", self);
		assertTrue(((String) call(c, "getLayout", self)).contains("<layout>"));
		try {
			call(c, "updateLayout", "NO.SUCH.PAGE", "<layout/>");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("PORTALPAGE_NOT_EXIST"));
		}
	}
}
