/*
 * Keeps per-thread request state in a ThreadLocal Context. doStartRequest binds a fresh Context
 * holding the servlet request and its session, and doEndRequest removes it after calling the
 * listeners, so a pooled thread does not carry one request's state into the next. Between the two
 * calls, the getters read that Context. Without a servlet request, getSession makes an in-memory
 * session and request attributes go to a map. The current user is the one set explicitly, else the
 * user of the IState stored as "state" in the session.
 */
package bof.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import bof.framework.IRequestListener;
import bof.user.IUser;
import bof.util.UUIDGenerator;

/**
 * Binds the request, session and user to the current thread. A thread that serves no request
 * (a background job, the session cleaner) gets a session of its own, so that code asking for the
 * current session still finds one.
 */
public class StateModule implements IStateModule {
	private static final Logger log = Logger.getLogger(StateModule.class);

	/**
	 * initialValue gives a thread that never started a request an empty Context on first get, so
	 * the getters never see null; after remove() the next get makes a new one.
	 */
	private final ThreadLocal<Context> context = new ThreadLocal<Context>() {
		@Override
		protected Context initialValue() {
			return new Context();
		}
	};

	/**
	 * Copy-on-write, so a listener registered while a request thread is iterating does not disturb
	 * that loop; each loop runs over a snapshot.
	 */
	private final List<IRequestListener> requestListeners = new CopyOnWriteArrayList<IRequestListener>();

	private static class Context {
		HttpServletRequest request;
		HttpSession session;
		IUser user;
		String systemId;
		final Map<String, Object> attributes = new HashMap<String, Object>();
	}

	public void doStartRequest(Object request) {
		// A new Context rather than a reset one, so the user, systemId and attributes left by an
		// earlier request on this thread are dropped.
		Context ctx = new Context();
		context.set(ctx);
		if (request instanceof HttpServletRequest) {
			ctx.request = (HttpServletRequest) request;
			ctx.session = ctx.request.getSession();
		}
		// Listeners run after the Context is bound, so they can already read the request and
		// session; an exception from one is not caught here.
		for (IRequestListener listener : requestListeners)
			listener.doStartRequest(request);
	}

	public void doEndRequest(Object request) {
		try {
			for (IRequestListener listener : requestListeners) {
				// Each listener has its own try, so a failing listener is logged and the others
				// still end their request.
				try {
					listener.doEndRequest(request);
				} catch (RuntimeException e) {
					log.error("doEndRequest", e);
				}
			}
		} finally {
			// In finally, so the Context is cleared even when a listener throws an Error.
			context.remove();
		}
	}

	public void registerRequestListener(IRequestListener listener) {
		requestListeners.add(listener);
	}

	public HttpServletRequest getRequest() {
		return context.get().request;
	}

	public void setRequest(HttpServletRequest request) {
		context.get().request = request;
	}

	public HttpSession getSession() {
		Context ctx = context.get();
		// Resolution order: a session set explicitly, else the request's session (created if
		// missing), else a MemorySession with a new UUID that stays in the Context for later
		// calls.
		if (ctx.session == null && ctx.request != null)
			ctx.session = ctx.request.getSession();
		if (ctx.session == null)
			ctx.session = new MemorySession(UUIDGenerator.generate());
		return ctx.session;
	}

	public void setSession(HttpSession session) {
		context.get().session = session;
	}

	public IUser getCurrentUser() {
		Context ctx = context.get();
		if (ctx.user != null)
			return ctx.user;
		HttpSession session = ctx.session;
		// getSession(false), so asking for the user never creates an HTTP session; a thread with
		// no session and no user set gets null.
		if (session == null && ctx.request != null)
			session = ctx.request.getSession(false);
		IState state = session == null ? null : (IState) session.getAttribute("state");
		return state == null ? null : state.getUser();
	}

	public void setCurrentUser(IUser user) {
		context.get().user = user;
	}

	/** 名称为null时没有这个属性：取得null，删除时什么也不做 */
	public Object getSessionAttribute(String name) {
		return name == null ? null : getSession().getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		getSession().setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		if (name != null)
			getSession().removeAttribute(name);
	}

	public Object getRequestAttribute(String name) {
		Context ctx = context.get();
		// Without a servlet request, attributes live in the Context map and vanish when
		// doEndRequest removes it.
		return ctx.request != null ? ctx.request.getAttribute(name) : ctx.attributes.get(name);
	}

	public void setRequestAttribute(String name, Object value) {
		Context ctx = context.get();
		if (ctx.request != null)
			ctx.request.setAttribute(name, value);
		else
			ctx.attributes.put(name, value);
	}

	public String getRemoteAddr() {
		HttpServletRequest request = context.get().request;
		return request == null ? null : request.getRemoteAddr();
	}

	public String getSystemId() {
		return context.get().systemId;
	}

	public void setSystemId(String systemId) {
		context.get().systemId = systemId;
	}
}
