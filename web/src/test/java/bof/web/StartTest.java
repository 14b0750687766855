/*
 * Talks to the /bof/rpc servlet directly with form-encoded POSTs. A login with admin credentials
 * must return retCode SUCCESS, and a service call without a session must return
 * CLIENT_USER_NOT_LOGIN. A connector login with a wrong password must be refused.
 */
package bof.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.util.StringUtil;

public class StartTest {

	/**
	 * Sends the body as UTF-8 form data and parses the whole reply as JSON. No cookie is carried
	 * between calls, so each call starts without a session.
	 */
	private JSONObject post(String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url() + "/bof/rpc").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.getOutputStream().write(body.getBytes("UTF-8"));
		InputStream in = conn.getInputStream();
		return JSONObject.fromObject(StringUtil.readFromStream(in, "UTF-8"));
	}

	@Test
	public void logsInThroughTheRpcServlet() throws Exception {
		// The args value is a JSON array, URL-encoded because it contains quotes and brackets.
		JSONObject reply = post("className=UserService&methodName=login&args=" + java.net.URLEncoder.encode("[\"admin\",\"admin\"]", "UTF-8"));
		assertEquals("SUCCESS", reply.getString("retCode"));
		ClientConnector connector = TestServer.admin();
		assertTrue((Boolean) connector.remoteInvoke("UserService", "isLogged", new Object[0]).getResult());
		connector.close();
	}

	@Test
	public void refusesServiceCallBeforeLoginAndWrongPassword() throws Exception {
		JSONObject reply = post("className=ClientReportService&methodName=createSimpleReport&args=[]");
		assertEquals("CLIENT_USER_NOT_LOGIN", reply.getString("retCode"));
		assertFalse(new ClientConnector(TestServer.url()).open("admin", "wrong"));
	}
}
