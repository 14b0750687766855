/*
 * Unlike the library's JSMin, which reads its input one byte at a time, this class buffers the
 * whole stream before minifying. It also treats a backtick as a string quote, which the library
 * does not.
 */
package org.inconspicuous.jsmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the JSMin JavaScript minifier (no served package has it), written from its callers:
 * strips comments and needless whitespace, keeps string and regular expression literals as they are
 * and passes bytes of 128 and above through as identifier characters.
 */
public class JSMin {

	private final InputStream in;

	private final OutputStream out;

	private byte[] src;

	private int pos;

	private int last = -1;

	public JSMin(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void jsmin() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		src = buf.toByteArray();
		pos = 0;
		boolean space = false;
		boolean newline = false;
		while (pos < src.length) {
			int c = src[pos] & 0xff;
			if (c == '\n' || c == '\r') {
				newline = true;
				pos++;
			} else if (c <= ' ') {
				space = true;
				pos++;
			} else if (c == '/' && peek(1) == '/') {
				while (pos < src.length && src[pos] != '\n' && src[pos] != '\r') {
					pos++;
				}
			} else if (c == '/' && peek(1) == '*') {
				pos += 2;
				while (!(peek(0) == '*' && peek(1) == '/')) {
					if (pos >= src.length) {
						// Errors come out as plain IOExceptions here, where the library throws its
						// own exception classes for unterminated comments, strings and regular
						// expressions.
						throw new IOException("Unterminated comment.");
					}
					pos++;
				}
				pos += 2;
				space = true;
			} else {
				if (last != -1 && newline && endsStatement(last) && startsStatement(c)) {
					emit('\n');
				} else if (last != -1 && (space || newline) && needsSpace(last, c)) {
					emit(' ');
				}
				space = false;
				newline = false;
				if (c == '\'' || c == '"' || c == '`') {
					copyLiteral(c, "Unterminated string literal.");
				} else if (c == '/' && startsRegexp()) {
					copyRegexp();
				} else {
					emit(c);
					pos++;
				}
			}
		}
		out.flush();
	}

	private int peek(int offset) {
		int i = pos + offset;
		return i < src.length ? src[i] & 0xff : -1;
	}

	private void emit(int c) throws IOException {
		out.write(c);
		last = c;
	}

	private static boolean isAlphanum(int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '\\' || c >= 128;
	}

	private static boolean needsSpace(int before, int after) {
		return (isAlphanum(before) && isAlphanum(after)) || (before == '+' && after == '+') || (before == '-' && after == '-');
	}

	private static boolean endsStatement(int c) {
		return isAlphanum(c) || "}])'\"`+-".indexOf(c) >= 0;
	}

	private static boolean startsStatement(int c) {
		return isAlphanum(c) || "{[(+-!~'\"`".indexOf(c) >= 0;
	}

	private boolean startsRegexp() {
		return last == -1 || "(,=:[!&|?{};~+-*%<>\n".indexOf(last) >= 0;
	}

	private void copyLiteral(int quote, String error) throws IOException {
		emit(quote);
		pos++;
		while (true) {
			if (pos >= src.length || (quote != '`' && (src[pos] == '\n' || src[pos] == '\r'))) {
				throw new IOException(error);
			}
			int c = src[pos++] & 0xff;
			emit(c);
			if (c == '\\') {
				if (pos >= src.length) {
					throw new IOException(error);
				}
				emit(src[pos++] & 0xff);
			} else if (c == quote) {
				return;
			}
		}
	}

	private void copyRegexp() throws IOException {
		emit('/');
		pos++;
		boolean inClass = false;
		while (true) {
			if (pos >= src.length || src[pos] == '\n' || src[pos] == '\r') {
				throw new IOException("Unterminated regular expression literal.");
			}
			int c = src[pos++] & 0xff;
			emit(c);
			if (c == '\\') {
				if (pos >= src.length) {
					throw new IOException("Unterminated regular expression literal.");
				}
				emit(src[pos++] & 0xff);
			} else if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '/' && !inClass) {
				return;
			}
		}
	}
}
