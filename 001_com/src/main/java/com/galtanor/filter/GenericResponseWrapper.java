/*
 * Response wrapper that sends body bytes to a caller-supplied stream instead of the client,
 * whether they are written through the output stream or through the writer. It also remembers the
 * last status code and content type that were set, so the caller can read them after the chain
 * runs. setContentLength is not passed on, which leaves the caller to set the length once the
 * captured body is known. flush pushes buffered writer and stream content into the target stream.
 */
package com.galtanor.filter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 把响应内容写入给定输出流的响应包装，记下状态码和内容类型；内容长度由使用者在写出内容时设置。
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {
	private final ServletOutputStream out;
	private PrintWriter writer;
	private int status = SC_OK;
	private String contentType;

	public GenericResponseWrapper(HttpServletResponse response, final OutputStream stream) {
		super(response);
		// This anonymous stream forwards single bytes and byte ranges straight to the given
		// stream.
		out = new ServletOutputStream() {
			@Override
			public void write(int b) throws IOException {
				stream.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				stream.write(b, off, len);
			}
		};
	}

	@Override
	public ServletOutputStream getOutputStream() {
		return out;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// The writer is created once, on first use, and encodes with the response's character
		// encoding on top of out, so both write paths reach the same target stream; auto-flush is
		// on, so println flushes.
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding()), true);
		}
		return writer;
	}

	@Override
	public void setStatus(int code) {
		// Every status-changing method records the code before it delegates, so getStatus returns
		// the most recent one.
		status = code;
		super.setStatus(code);
	}

	@Override
	public void setStatus(int code, String msg) {
		status = code;
		super.setStatus(code, msg);
	}

	@Override
	public void sendError(int code) throws IOException {
		status = code;
		super.sendError(code);
	}

	@Override
	public void sendError(int code, String msg) throws IOException {
		status = code;
		super.sendError(code, msg);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// A redirect is recorded as 302.
		status = SC_MOVED_TEMPORARILY;
		super.sendRedirect(location);
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
		super.setContentType(type);
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The length is dropped here and not forwarded to the wrapped response.
	 */
	@Override
	public void setContentLength(int length) {
	}

	@Override
	public void flushBuffer() throws IOException {
		flush();
	}

	/**
	 * 把写出器和输出流中缓冲的内容写入给定的输出流。
	 */
	public void flush() throws IOException {
		// The writer is flushed first because it buffers characters on top of out; flushing out
		// first would leave those characters behind.
		if (writer != null) {
			writer.flush();
		}
		out.flush();
	}
}
