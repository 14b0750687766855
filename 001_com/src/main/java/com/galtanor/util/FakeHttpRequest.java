package com.galtanor.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import bof.state.MemorySession;

/**
 * 在HTTP请求之外（启动、后台任务）工作时使用的请求：没有请求参数，属性和会话都只保存在内存中。
 */
public class FakeHttpRequest implements HttpServletRequest {
	/**
	 * Hashtable rejects null keys and values, so a null name throws and a null value has to be
	 * removed rather than stored.
	 */
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private String characterEncoding = "UTF-8";
	private HttpSession session;

	public FakeHttpRequest() {
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object value) {
		// Storing null removes the attribute, as the servlet API defines for setAttribute.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getParameter(String name) {
		return null;
	}

	public Enumeration getParameterNames() {
		return Collections.emptyEnumeration();
	}

	public String[] getParameterValues(String name) {
		return null;
	}

	public Map getParameterMap() {
		return Collections.emptyMap();
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) {
		// Stored as given, with no check that the encoding exists.
		this.characterEncoding = env;
	}

	/**
	 * -1 is the servlet API's value for an unknown length.
	 */
	public int getContentLength() {
		return -1;
	}

	public String getContentType() {
		return null;
	}

	public ServletInputStream getInputStream() {
		// Returns a new stream on each call, already at end of input.
		return new ServletInputStream() {
			public int read() {
				return -1;
			}
		};
	}

	public BufferedReader getReader() {
		return new BufferedReader(new StringReader(""));
	}

	public String getProtocol() {
		return "HTTP/1.1";
	}

	public String getScheme() {
		return "http";
	}

	public String getServerName() {
		return "localhost";
	}

	public int getServerPort() {
		return 80;
	}

	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	public String getRemoteHost() {
		return "localhost";
	}

	public int getRemotePort() {
		return 0;
	}

	public String getLocalName() {
		return "localhost";
	}

	public String getLocalAddr() {
		return "127.0.0.1";
	}

	public int getLocalPort() {
		return 80;
	}

	/**
	 * Read from the JVM on each call, so it follows later changes to the default locale.
	 */
	public Locale getLocale() {
		return Locale.getDefault();
	}

	public Enumeration getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	public boolean isSecure() {
		return false;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public String getRealPath(String path) {
		return null;
	}

	public String getAuthType() {
		return null;
	}

	/**
	 * null is the API's value for a request with no cookies.
	 */
	public Cookie[] getCookies() {
		return null;
	}

	/**
	 * -1 is the API's value for a missing date header.
	 */
	public long getDateHeader(String name) {
		return -1;
	}

	public String getHeader(String name) {
		return null;
	}

	public Enumeration getHeaders(String name) {
		return Collections.enumeration(Collections.emptyList());
	}

	public Enumeration getHeaderNames() {
		return Collections.enumeration(Collections.emptyList());
	}

	public int getIntHeader(String name) {
		return -1;
	}

	public String getMethod() {
		return "GET";
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getContextPath() {
		return "";
	}

	public String getQueryString() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public String getRequestedSessionId() {
		// Returns null until getSession has created the session, then that session's id.
		return session == null ? null : session.getId();
	}

	public String getRequestURI() {
		return "/";
	}

	public StringBuffer getRequestURL() {
		// Returns a new buffer each time, so callers may append to it.
		return new StringBuffer("http://localhost/");
	}

	public String getServletPath() {
		return "";
	}

	/**
	 * Synchronized so two first calls cannot create two sessions; getSession(false) returns null
	 * until one exists, and the id is FAKE followed by a short counter id.
	 */
	public synchronized HttpSession getSession(boolean create) {
		if (session == null && create) {
			session = new MemorySession("FAKE" + SessionUUIDGenerator.generateShortId());
		}
		return session;
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public boolean isRequestedSessionIdValid() {
		// True only once a session exists.
		return session != null;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	/**
	 * Deprecated spelling of isRequestedSessionIdFromURL with the same answer.
	 */
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}
}
