/*
 * Tracks every session of this server in a map keyed by session id. The map is filled and emptied
 * through the session events that SessionListener forwards. From the map it builds a sorted list
 * of logged-in sessions and invalidates sessions by id. As an exporter it reads the stored session
 * configuration at the moment of export.
 */
package bof.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.IExporter;
import bof.state.SessionMsg;
import bof.state.State;
import bof.util.XmlUtility;

import com.galtanor.repository.SessionConfig;

/**
 * Keeps the live HTTP sessions of this server and tells of the logged-in ones. As an exporter it
 * writes the session configuration (the element of id SESSION_CONFIG).
 */
public class SessionManager implements IBofHttpSessionListener, IExporter {
	private static final SessionManager instance = new SessionManager();

	/**
	 * A concurrent map, so events can add and remove entries while getAllSessionMsg iterates over
	 * it.
	 */
	private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

	public static SessionManager getInstance() {
		return instance;
	}

	protected SessionManager() {
	}

	public void sessionCreated(HttpSession session) {
		sessions.put(session.getId(), session);
	}

	public void sessionDestroyed(HttpSession session) {
		sessions.remove(session.getId());
	}

	/**
	 * The sessions that have a logged-in user, by login time; the free time is the time since the
	 * session's last request, as h:mm:ss.
	 */
	public List<SessionMsg> getAllSessionMsg() {
		List<SessionMsg> list = new ArrayList<SessionMsg>();
		long now = System.currentTimeMillis();
		for (HttpSession session : sessions.values()) {
			State state;
			long idle;
			try {
				// A session invalidated since it was put in the map throws IllegalStateException
				// here and is skipped.
				state = (State) session.getAttribute("state");
				// Idle time in whole seconds. For 3725 the format below gives 1:02:05: 3725/3600 =
				// 1, 3725/60 % 60 = 2 and 3725 % 60 = 5.
				idle = (now - session.getLastAccessedTime()) / 1000;
			} catch (IllegalStateException e) {
				continue;
			}
			// Sessions with no state attribute, or with no user in the state, have not logged in
			// and are left out.
			if (state == null || state.getUser() == null)
				continue;
			SessionMsg msg = new SessionMsg();
			msg.setSessionId(session.getId());
			msg.setUserName(state.getUser().getName());
			msg.setUserAlias(state.getUser().getAlias());
			msg.setRemoteAddr(state.getRemoteAddr());
			msg.setLoginTime(state.getLoginTime());
			msg.setFreeTime(String.format("%d:%02d:%02d", idle / 3600, idle / 60 % 60, idle % 60));
			list.add(msg);
		}
		// Sorted with the oldest login first.
		Collections.sort(list, new Comparator<SessionMsg>() {
			public int compare(SessionMsg a, SessionMsg b) {
				return a.getLoginTime().compareTo(b.getLoginTime());
			}
		});
		return list;
	}

	public void invalidateSession(String sessionId) {
		HttpSession session = sessions.get(sessionId);
		// Unknown ids are ignored. The map entry is removed through sessionDestroyed, not here.
		if (session != null)
			session.invalidate();
	}

	public boolean accept(ICatalogElement element) {
		return "SESSION_CONFIG".equals(element.getId());
	}

	public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
		SessionConfig config = SessionService.getInstance().getSessionConfig();
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", config.getId());
		XmlUtility.addAttribute(attrs, "server", config.getServer());
		XmlUtility.addAttribute(attrs, "sampleinterval", config.getSampleinterval());
		// Writes an empty SESSION_CONFIG element that carries the three configuration values as
		// attributes.
		handler.startElement("", "", "SESSION_CONFIG", attrs);
		handler.endElement("", "", "SESSION_CONFIG");
	}
}
