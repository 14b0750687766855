package com.galtanor.filter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import bof.web.TestServer;

/**
 * One HTTP exchange with the test server; a session cookie given to the constructor is sent along.
 */
public class Http {

	public final String cookie;

	public HttpURLConnection conn;

	public byte[] body;

	public Http(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * A session logged in as the administrator through the RPC servlet.
	 */
	public static Http admin() throws Exception {
		Http h = new Http(null).rpc("UserService", "login", "[\"admin\",\"admin\"]");
		return new Http(h.conn.getHeaderField("Set-Cookie").split(";")[0]);
	}

	/**
	 * Sends a request; header pairs follow the body.
	 */
	public Http send(String method, String path, String contentType, byte[] content, String... headers) throws Exception {
		conn = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
		conn.setRequestMethod(method);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (content != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.getOutputStream().write(content);
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		body = out.toByteArray();
		return this;
	}

	public Http get(String path, String... headers) throws Exception {
		return send("GET", path, null, null, headers);
	}

	public String text() throws Exception {
		return new String(body, "UTF-8");
	}

	/**
	 * Counts rows of the server's repository (its committed state) with a query of one parameter.
	 */
	public static int count(String sql, String param) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
				PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, param);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Calls a service through the RPC servlet in this session.
	 */
	public Http rpc(String service, String method, String jsonArgs) throws Exception {
		return send("POST", "/bof/rpc", "application/x-www-form-urlencoded",
				("className=" + service + "&methodName=" + method + "&args=" + URLEncoder.encode(jsonArgs, "UTF-8")).getBytes("UTF-8"));
	}
}
