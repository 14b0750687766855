/*
 * Calls server services over HTTP: each call is one form-encoded POST to the context's RPC path,
 * and the JSON reply is parsed and checked. The session cookie taken from any reply is sent with
 * later calls, so open has to succeed before calls that need a login, and close clears the cookie.
 * One instance shares this cookie across calls without locking.
 */
package bof.sdk;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

import bof.util.StringUtil;

/**
 * 通过服务器的RPC Servlet调用远程服务。请求以表单POST发送className、methodName及参数的JSON数组args，
 * 应答为{"retCode": ..., "result": ...}，retCode为SUCCESS表示成功；会话以JSESSIONID cookie保持。
 */
public class ClientConnector {
	private static final Logger log = Logger.getLogger(ClientConnector.class);
	private static final String RPC_PATH = "/bof/rpc";
	private static final String SUCCESS = "SUCCESS";

	private final String serverUrl;
	/**
	 * Only the "JSESSIONID=value" part of the cookie, or null before any reply has set one.
	 */
	private String sessionCookie;

	/**
	 * @param serverUrl 形如http://host:port/context
	 */
	public ClientConnector(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * 以UserService.login登录，成功时返回true
	 */
	public boolean open(String user, String password) {
		JSONObject reply = post("UserService", "login", new Object[] { user, password });
		// Login counts as successful when retCode is SUCCESS and the result is anything but a
		// literal false, including null.
		return SUCCESS.equals(reply.get("retCode")) && !Boolean.FALSE.equals(reply.get("result"));
	}

	public InvokeResult remoteInvoke(String serviceName, String methodName, Object[] args) {
		JSONObject reply = post(serviceName, methodName, args);
		Object result = reply.get("result");
		// Any other code throws, with the code and result in the message.
		if (!SUCCESS.equals(reply.get("retCode"))) {
			throw new RemoteException(serviceName + "." + methodName + ": " + reply.get("retCode") + " " + result);
		}
		// JSON null is turned into Java null.
		return new InvokeResult(result instanceof JSONNull ? null : result);
	}

	/**
	 * 登出并结束会话
	 */
	public void close() {
		// Without a cookie there is no server session to end.
		if (sessionCookie == null) {
			return;
		}
		try {
			post("UserService", "logout", new Object[0]);
		} catch (RemoteException e) {
			log.warn(e.getMessage(), e);
		}
		sessionCookie = null;
	}

	private JSONObject post(String className, String methodName, Object[] args) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + RPC_PATH).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (sessionCookie != null) {
				conn.setRequestProperty("Cookie", sessionCookie);
			}
			// The arguments go as one JSON array, so { "a", 1 } is sent as ["a",1], URL-encoded in
			// UTF-8.
			String body = "className=" + URLEncoder.encode(className, "UTF-8") + "&methodName="
					+ URLEncoder.encode(methodName, "UTF-8") + "&args="
					+ URLEncoder.encode(JSONArray.fromObject(args).toString(), "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// Reading the headers completes the request. A header such as "JSESSIONID=abc;
			// Path=/bof" keeps "JSESSIONID=abc", and a later matching cookie replaces an earlier
			// one.
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String cookie : header.getValue()) {
						if (cookie.startsWith("JSESSIONID=")) {
							sessionCookie = cookie.split(";")[0];
						}
					}
				}
			}
			// For HTTP error statuses, getInputStream throws, which becomes a RemoteException
			// below.
			InputStream in = conn.getInputStream();
			String reply;
			try {
				reply = StringUtil.readFromStream(in, "UTF-8");
			} finally {
				in.close();
			}
			return JSONObject.fromString(reply);
		} catch (Exception e) {
			// Every failure, including a bad JSON reply, is wrapped with the server URL.
			throw new RemoteException(serverUrl + ": " + e.getMessage(), e);
		}
	}
}
