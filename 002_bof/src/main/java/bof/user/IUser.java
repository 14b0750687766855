package bof.user;

/**
 * A user of the system.
 */
public interface IUser {
	String getId();

	String getName();

	String getAlias();
}
