/*
 * Sends requests to the live server to check the script servlet GbkJsp and the web.xml filters. It
 * covers language selection and batching of scripts, and the login guard for RPC calls with
 * parameters in the query string or in a URL-encoded body. It also covers ETag handling and gzip
 * compression that depends on the browser.
 */
package com.galtanor.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import net.sf.json.JSONObject;

import org.junit.Test;

import bof.web.WebSession;

/**
 * The mapped servlet GbkJsp and the filters of web.xml on the running server.
 */
public class FilterTest {

	private static final String JS = "/vision/js/bof/Language.js";

	/**
	 * Asks for one script in English by its file path.
	 */
	private static final String GBK_JSP = "/vision/GbkJsp?l=en&name=" + JS;

	private static final String MSIE8 = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";

	private static JSONObject json(byte[] body) throws Exception {
		return JSONObject.fromObject(new String(body, "UTF-8"));
	}

	@Test
	public void gbkJspServesScriptsInTheUsersLanguage() throws Exception {
		String zh = "var Language={order:'排序',remove:'删除'};";
		// Two names in one request come back as the Chinese script twice, each followed by the
		// separator !@#$%^&*(); newlines are dropped before comparing.
		String batch = new String(new WebSession(null, null).send("/vision/GbkJsp?names=bof.Language,bof.Language", null, null, "Accept-Language", "zh-CN,zh"), "UTF-8");
		assertEquals(zh + "!@#$%^&*()" + zh + "!@#$%^&*()", batch.replace("\n", ""));
	}

	@Test
	public void loginGuardReadsParametersAndUrlEncodedBodies() throws Exception {
		WebSession anonymous = new WebSession(null, null);
		String search = "className=UserService&methodName=searchUserLikeName&args=%5B%22adm%22%5D";
		// An anonymous session is refused the same search whether the parameters are in the query
		// string or in a text/plain body.
		assertEquals("CLIENT_USER_NOT_LOGIN", json(anonymous.request("/bof/rpc?" + search, null)).getString("retCode"));
		assertEquals("CLIENT_USER_NOT_LOGIN", json(anonymous.send("/bof/rpc", "text/plain", search.getBytes("UTF-8"))).getString("retCode"));
		// isLogged is allowed without login and answers false.
		JSONObject isLogged = json(anonymous.send("/bof/rpc", "text/plain; charset=UTF-8",
				"className=UserService&methodName=isLogged&args=%5B%5D".getBytes("UTF-8")));
		assertEquals("SUCCESS", isLogged.getString("retCode"));
		assertEquals(Boolean.FALSE, isLogged.get("result"));
		// Unknown methods and services are reported by name even before login.
		assertEquals("METHOD_NOT_FOUND", json(anonymous.request("/bof/rpc?className=SessionService&methodName=removeSessionInfo", null)).getString("retCode"));
		assertEquals("SERVICE_NOT_FOUND", json(anonymous.request("/bof/rpc?className=BIConfigService&methodName=getConfig", null)).getString("retCode"));

		WebSession admin = new WebSession();
		JSONObject found = json(admin.send("/bof/rpc", "text/plain", search.getBytes("UTF-8")));
		assertEquals("SUCCESS", found.getString("retCode"));
		assertEquals("admin", found.getJSONArray("result").getJSONObject(0).getString("name"));
		assertEquals("SUCCESS", json(admin.request("/bof/rpc?" + search, null)).getString("retCode"));
	}

	@Test
	public void eTagAnswersNotModifiedForUnchangedContent() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("src/main/webapp" + JS));
		// Recomputes the expected tag by folding each signed byte as 31 * hash + b with int
		// overflow, then formatting "length-hash"; a one-byte file holding 1 would give "1-1".
		int hash = 0;
		for (byte b : file) {
			hash = 31 * hash + b;
		}
		WebSession h = new WebSession(null, null);
		assertArrayEquals(file, h.request(JS, null));
		String eTag = h.last.getHeaderField("ETag");
		assertEquals("\"" + file.length + "-" + hash + "\"", eTag);
		// Sending back the same tag yields 304 Not Modified.
		h.send(JS, null, null, "If-None-Match", eTag);
		assertEquals(304, h.last.getResponseCode());
		// A tag that does not match returns the full file.
		assertArrayEquals(file, h.send(JS, null, null, "If-None-Match", "\"1-1\""));
	}

	@Test
	public void gzipsTheAnswerForOldInternetExplorersOnly() throws Exception {
		WebSession h = new WebSession(null, null);
		byte[] plain = h.request(GBK_JSP, null);
		// Only an old MSIE user agent that accepts gzip gets a compressed body, and that body must
		// inflate to the plain answer.
		byte[] body = h.send(GBK_JSP, null, null, "Accept-Encoding", "gzip", "User-Agent", MSIE8);
		assertEquals("gzip", h.last.getHeaderField("Content-Encoding"));
		assertArrayEquals(plain, new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());
		// A current browser agent with the same Accept-Encoding gets the body uncompressed.
		body = h.send(GBK_JSP, null, null, "Accept-Encoding", "gzip", "User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0");
		assertNull(h.last.getHeaderField("Content-Encoding"));
		assertArrayEquals(plain, body);
	}
}
