/*
 * Builds servlet API objects as dynamic proxies whose handlers read and write this object's public
 * maps and fields. A test fills params, headers, sessionAttributes, initParams or cookies before
 * calling the code under test, then reads body and status afterwards. Each accessor makes a new
 * proxy on every call, but all proxies from one Fakes share its maps, so two sessions from
 * request() see the same attributes. Any method without a case returns null; the proxy turns that
 * into a NullPointerException when the interface method returns a primitive such as boolean or
 * int.
 */
package bof;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet objects for tests, answering from maps: parameters, headers, session attributes, and files
 * of the web root from the test classpath folder "web".
 */
public class Fakes {

	public final Map<String, String> params = new HashMap<String, String>();

	public final Map<String, String> headers = new HashMap<String, String>();

	public final Map<String, Object> sessionAttributes = new HashMap<String, Object>();

	public final Map<String, String> initParams = new HashMap<String, String>();

	public Cookie[] cookies;

	public final ByteArrayOutputStream body = new ByteArrayOutputStream();

	/**
	 * Starts at 200 and changes only through setStatus; sendError and other status methods fall to
	 * the default branch and leave it as it was.
	 */
	public int status = 200;

	public ServletContext context() {
		return (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class }, (p, m, a) -> {
			if (m.getName().equals("getResourceAsStream")) {
				// The resource path is expected to start with a slash, so
				// getResourceAsStream("/js/a.js") reads /web/js/a.js from the test classpath; a
				// file that is not there gives null.
				return Fakes.class.getResourceAsStream("/web" + a[0]);
			}
			return null;
		});
	}

	public HttpSession session() {
		return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute":
				return sessionAttributes.get(a[0]);
			case "setAttribute":
				// Map.put returns the previous value, but setAttribute is void, so the proxy
				// discards it.
				return sessionAttributes.put((String) a[0], a[1]);
			case "getServletContext":
				return context();
			default:
				return null;
			}
		});
	}

	public HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter":
				return params.get(a[0]);
			case "getHeader":
				return headers.get(a[0]);
			case "getSession":
				return session();
			case "getCookies":
				return cookies;
			default:
				return null;
			}
		});
	}

	public HttpServletResponse response() {
		// Only the single-byte write is overridden; array writes go through OutputStream's
		// default, which calls it once per byte, so all output lands in body.
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) throws IOException {
				body.write(b);
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getOutputStream":
				return out;
			case "setStatus":
				// setStatus(int) arrives boxed as an Integer; the two-argument setStatus also
				// lands here and keeps only the code.
				status = (Integer) a[0];
				return null;
			default:
				return null;
			}
		});
	}

	public ServletConfig config() {
		return (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletConfig.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getInitParameter":
				return initParams.get(a[0]);
			case "getServletContext":
				return context();
			default:
				return null;
			}
		});
	}
}
