package bof.state;

import java.io.Serializable;
import java.util.Date;

import bof.user.IUser;

/**
 * The login state of a session: the user, when and from where the user logged in.
 */
public class State implements IState, Serializable {
	private static final long serialVersionUID = 1L;

	private final IUser user;
	private final Date loginTime = new Date();
	private final String remoteAddr;

	public State(IUser user, String remoteAddr) {
		this.user = user;
		this.remoteAddr = remoteAddr;
	}

	public IUser getUser() {
		return user;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}
}
