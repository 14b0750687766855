/*
 * Carries an IErrorCode through the framework. No message is passed to the RuntimeException
 * constructor, so getMessage composes it on each call from the code's name, its text and the
 * detail. setDetail returns the exception itself, which allows throw new
 * BOFException(code).setDetail(id).
 */
package bof;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The framework's unchecked exception: an error code, its message and an optional detail.
 */
public class BOFException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final IErrorCode errorCode;

	private String detail;

	public BOFException(IErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public BOFException(IErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public IErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Example: CATALOG_ELEMENT_NOT_EXIST with detail n1 gives 目录元素不存在: n1; without a detail, only
	 * the code's text is returned.
	 */
	public String getMsg() {
		return detail == null ? errorCode.getMsg() : errorCode.getMsg() + ": " + detail;
	}

	public String getDetail() {
		return detail;
	}

	public BOFException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getMessage() {
		return errorCode.name() + " " + getMsg();
	}

	/**
	 * Renders printStackTrace, including any cause, into a string.
	 */
	public String getStackTraceInfo() {
		StringWriter sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
