package bof.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A browser-like client: logs in through the RPC servlet, keeps JSESSIONID, calls services and servlets.
 */
public class WebSession {

	private String cookie;
	public HttpURLConnection last;
	/** When set, a request body is sent as multipart/form-data with this boundary. */
	public String multipart;

	public WebSession() throws Exception {
		this("admin", "admin");
	}

	/** Logs in as the user; with user null the session stays anonymous. */
	public WebSession(String user, String password) throws Exception {
		if (user != null) {
			Fixture.sales();
			JSONObject r = rpc("UserService", "login", user, password);
			if (!"SUCCESS".equals(r.getString("retCode"))) {
				throw new IllegalStateException(r.toString());
			}
		}
	}

	/** A second client of the same HTTP session (a second browser tab). */
	public WebSession(WebSession other) {
		cookie = other.cookie;
	}

	/** The HTTP session's id. */
	public String sessionId() {
		return cookie.substring("JSESSIONID=".length()).replaceAll("\\..*", "");
	}

	/** The reply {"retCode":..,"result":..} of a service call. */
	public JSONObject rpc(String service, String method, Object... args) throws Exception {
		String body = "className=" + service + "&methodName=" + method + "&args="
				+ URLEncoder.encode(JSONArray.fromObject(args).toString(), "UTF-8");
		return JSONObject.fromString(new String(request("/bof/rpc", body), "UTF-8"));
	}

	/** The result of a service call that must succeed. */
	public Object call(String service, String method, Object... args) throws Exception {
		JSONObject r = rpc(service, method, args);
		if (!"SUCCESS".equals(r.getString("retCode"))) {
			throw new AssertionError(service + "." + method + ": " + r);
		}
		return r.get("result");
	}

	/** POSTs a form (or GETs with body null). */
	public byte[] request(String path, String body) throws Exception {
		return send(path, multipart != null ? "multipart/form-data; boundary=" + multipart : "application/x-www-form-urlencoded; charset=UTF-8",
				body == null ? null : body.getBytes("UTF-8"));
	}

	/**
	 * POSTs the body as the content type (or GETs with body null), header pairs following, without following
	 * redirects; the connection stays in last.
	 */
	public byte[] send(String path, String contentType, byte[] body, String... headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path.startsWith("http") ? path : TestServer.url() + path).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.getOutputStream().write(body);
		}
		String set = conn.getHeaderField("Set-Cookie");
		if (set != null && set.startsWith("JSESSIONID=")) {
			cookie = set.split(";")[0];
		}
		last = conn;
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	/** POSTs a multipart form: the text fields given in pairs, then the file in the part named part. */
	public byte[] upload(String path, String part, String fileName, byte[] file, String... fields) throws Exception {
		String boundary = "----galtanor";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(file);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return send(path, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	/** Opens a transient report over the sales view and fetches its first page; returns its clientId. */
	public String openSalesReport() throws Exception {
		JSONObject view = (JSONObject) call("ClientReportService", "openQuery", "MEM." + Fixture.salesView());
		String clientId = view.getString("clientId");
		call("ClientReportService", "getReportData", clientId, 0);
		return clientId;
	}

	/**
	 * Exports through ExportServlet with the given form parameters, follows the redirect to the download and
	 * returns the file; throws with the servlet's answer when it does not redirect.
	 */
	public byte[] export(String clientId, String type, String params) throws Exception {
		byte[] answer = request("/vision/ExportServlet", "clientId=" + clientId + "&type=" + type + (params == null ? "" : "&" + params));
		String location = last.getHeaderField("Location");
		if (location == null) {
			throw new AssertionError("no redirect: " + new String(answer, "UTF-8"));
		}
		return request(location, null);
	}
}
