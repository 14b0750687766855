/*
 * Getter and setter pairs for the request, session, user and system id, plus shortcuts for session
 * and request attributes; it is itself a request listener and can register others.
 */
package bof.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import bof.framework.IRequestListener;
import bof.user.IUser;

/**
 * The request, session and user bound to the current thread.
 */
public interface IStateModule extends IRequestListener {
	HttpServletRequest getRequest();

	void setRequest(HttpServletRequest request);

	HttpSession getSession();

	void setSession(HttpSession session);

	IUser getCurrentUser();

	void setCurrentUser(IUser user);

	Object getSessionAttribute(String name);

	void setSessionAttribute(String name, Object value);

	void removeSessionAttribute(String name);

	Object getRequestAttribute(String name);

	void setRequestAttribute(String name, Object value);

	String getRemoteAddr();

	String getSystemId();

	void setSystemId(String systemId);

	/**
	 * Adds a listener for request events, using the same interface this module extends.
	 */
	void registerRequestListener(IRequestListener listener);
}
