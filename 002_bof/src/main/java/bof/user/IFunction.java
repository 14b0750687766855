package bof.user;

/**
 * A function right granted to a role; its name is a function type name.
 */
public interface IFunction {
	String getName();
}
