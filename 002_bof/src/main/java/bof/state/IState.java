package bof.state;

import bof.user.IUser;

/**
 * The login state kept in the HTTP session under "state".
 */
public interface IState {
	IUser getUser();
}
