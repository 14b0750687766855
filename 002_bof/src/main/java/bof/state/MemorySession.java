/*
 * HttpSession backed by a synchronized Hashtable of attributes and a fixed id. It has no servlet
 * context, is never expired by this class and always reports itself as new. The deprecated value
 * methods delegate to the attribute methods.
 */
package bof.state;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * A session kept in memory only: for a thread that serves no request, or a request made up in code.
 */
@SuppressWarnings("deprecation")
public class MemorySession implements HttpSession {
	private final String id;
	/**
	 * Fixed at construction; it also serves as the last-access time because access is not tracked.
	 */
	private final long creationTime = System.currentTimeMillis();
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	/**
	 * Starts at -1; the value is stored and returned but nothing here acts on it.
	 */
	private int maxInactiveInterval = -1;

	public MemorySession(String id) {
		this.id = id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return id;
	}

	public long getLastAccessedTime() {
		return creationTime;
	}

	public ServletContext getServletContext() {
		// Null, so callers cannot reach application-wide state through this session.
		return null;
	}

	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		// Hashtable's key enumeration over the current attribute names.
		return attributes.keys();
	}

	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the name, as HttpSession requires; Hashtable would reject a null
		// value, and a null name throws.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	public void invalidate() {
		// Only clears the attributes; the session stays usable afterwards.
		attributes.clear();
	}

	public boolean isNew() {
		// Always true, since no client ever joins this session.
		return true;
	}
}
