package bof.session;

import javax.servlet.http.HttpSession;

/**
 * Told by SessionListener of every HTTP session created and destroyed.
 */
public interface IBofHttpSessionListener {
	void sessionCreated(HttpSession session);

	void sessionDestroyed(HttpSession session);
}
