package bof;

/**
 * An error code: each error-code enum implements it and names the message of each constant.
 */
public interface IErrorCode {

	String name();

	String getMsg();
}
