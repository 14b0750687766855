package com.galtanor.sync;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import bof.web.TestServer;

/**
 * A browser session of the administrator for the upload and sync servlets: form and multipart posts with the
 * JSESSIONID cookie of a login.
 */
public class WebSession {
	private String cookie;
	public String contentType;

	public WebSession() throws Exception {
		post("/bof/rpc", "application/x-www-form-urlencoded", form("className", "UserService", "methodName", "login", "args", "[\"admin\",\"admin\"]"));
	}

	public static byte[] form(String... pairs) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return b.toString().getBytes("UTF-8");
	}

	public byte[] multipart(String path, String type, String file) throws Exception {
		String crlf = "\r\n", boundary = "----galtanor";
		String body = "--" + boundary + crlf + "Content-Disposition: form-data; name=\"type\"" + crlf + crlf + type + crlf + "--" + boundary + crlf
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"f.txt\"" + crlf + "Content-Type: text/plain" + crlf + crlf + file + crlf
				+ "--" + boundary + "--" + crlf;
		return post(path, "multipart/form-data; boundary=" + boundary, body.getBytes("UTF-8"));
	}

	public byte[] post(String path, String type, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		String set = conn.getHeaderField("Set-Cookie");
		if (set != null && set.startsWith("JSESSIONID=")) {
			cookie = set.split(";")[0];
		}
		contentType = conn.getContentType() + ";" + conn.getHeaderField("Content-Disposition");
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		in.close();
		return bytes.toByteArray();
	}
}
