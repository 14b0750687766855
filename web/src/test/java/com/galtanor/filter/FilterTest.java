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

/**
 * The mapped servlet GbkJsp and the filters of web.xml on the running server.
 */
public class FilterTest {

	private static final String JS = "/vision/js/bof/Language.js";

	private static final String GBK_JSP = "/vision/GbkJsp?l=en&name=" + JS;

	private static final String MSIE8 = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";

	private static JSONObject json(Http h) throws Exception {
		return JSONObject.fromObject(h.text());
	}

	@Test
	public void gbkJspServesScriptsInTheUsersLanguage() throws Exception {
		assertEquals("var Language={order:'Order',remove:'Delete'};", new Http(null).get(GBK_JSP).text().trim());
		String zh = "var Language={order:'排序',remove:'删除'};";
		String batch = new Http(null).get("/vision/GbkJsp?names=bof.Language,bof.Language", "Accept-Language", "zh-CN,zh").text();
		assertEquals(zh + "!@#$%^&*()" + zh + "!@#$%^&*()", batch.replace("\n", ""));
	}

	@Test
	public void loginGuardReadsParametersAndUrlEncodedBodies() throws Exception {
		Http anonymous = new Http(null);
		String search = "className=UserService&methodName=searchUserLikeName&args=%5B%22adm%22%5D";
		assertEquals("CLIENT_USER_NOT_LOGIN", json(anonymous.get("/bof/rpc?" + search)).getString("retCode"));
		assertEquals("CLIENT_USER_NOT_LOGIN", json(anonymous.send("POST", "/bof/rpc", "text/plain", search.getBytes("UTF-8"))).getString("retCode"));
		JSONObject isLogged = json(anonymous.send("POST", "/bof/rpc", "text/plain; charset=UTF-8",
				"className=UserService&methodName=isLogged&args=%5B%5D".getBytes("UTF-8")));
		assertEquals("SUCCESS", isLogged.getString("retCode"));
		assertEquals(Boolean.FALSE, isLogged.get("result"));
		assertEquals("METHOD_NOT_FOUND", json(anonymous.get("/bof/rpc?className=SessionService&methodName=removeSessionInfo")).getString("retCode"));
		assertEquals("SERVICE_NOT_FOUND", json(anonymous.get("/bof/rpc?className=BIConfigService&methodName=getConfig")).getString("retCode"));

		Http admin = Http.admin();
		JSONObject found = json(admin.send("POST", "/bof/rpc", "text/plain", search.getBytes("UTF-8")));
		assertEquals("SUCCESS", found.getString("retCode"));
		assertEquals("admin", found.getJSONArray("result").getJSONObject(0).getString("name"));
		assertEquals("SUCCESS", json(admin.get("/bof/rpc?" + search)).getString("retCode"));
	}

	@Test
	public void eTagAnswersNotModifiedForUnchangedContent() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("src/main/webapp" + JS));
		int hash = 0;
		for (byte b : file) {
			hash = 31 * hash + b;
		}
		Http h = new Http(null).get(JS);
		assertArrayEquals(file, h.body);
		String eTag = h.conn.getHeaderField("ETag");
		assertEquals("\"" + file.length + "-" + hash + "\"", eTag);
		assertEquals(304, new Http(null).get(JS, "If-None-Match", eTag).conn.getResponseCode());
		assertArrayEquals(file, new Http(null).get(JS, "If-None-Match", "\"1-1\"").body);
	}

	@Test
	public void gzipsTheAnswerForOldInternetExplorersOnly() throws Exception {
		byte[] plain = new Http(null).get(GBK_JSP).body;
		Http h = new Http(null).get(GBK_JSP, "Accept-Encoding", "gzip", "User-Agent", MSIE8);
		assertEquals("gzip", h.conn.getHeaderField("Content-Encoding"));
		assertArrayEquals(plain, new GZIPInputStream(new ByteArrayInputStream(h.body)).readAllBytes());
		h = new Http(null).get(GBK_JSP, "Accept-Encoding", "gzip", "User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0");
		assertNull(h.conn.getHeaderField("Content-Encoding"));
		assertArrayEquals(plain, h.body);
	}
}
