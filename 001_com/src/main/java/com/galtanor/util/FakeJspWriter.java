/*
 * A JspWriter that sends every print, println and write call straight to a PrintWriter given at
 * construction, with no buffer of its own. clear and clearBuffer therefore do nothing, and
 * getRemaining always reports 0, because no output is held back.
 */
package com.galtanor.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

class FakeJspWriter extends JspWriter {

	private PrintWriter writer = null;

	public FakeJspWriter(PrintWriter writer) {
		// The 4096 buffer size and the false autoFlush flag are only stored in JspWriter;
		// getBufferSize reports 4096 even though nothing is buffered here.
		super(4096, false);
		this.writer = writer;
	}

	@Override
	public void clear() throws IOException {

	}

	@Override
	public void clearBuffer() throws IOException {

	}

	@Override
	public void close() throws IOException {
		// Closes the wrapped PrintWriter too, so it cannot be written through afterwards.
		writer.close();
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	@Override
	public int getRemaining() {
		return 0;
	}

	@Override
	public void newLine() throws IOException {
		// newLine and println() both emit the PrintWriter's line separator.
		writer.println();
	}

	@Override
	public void print(boolean b) throws IOException {
		writer.print(b);
	}

	@Override
	public void print(char c) throws IOException {
		writer.print(c);
	}

	@Override
	public void print(int i) throws IOException {
		writer.print(i);
	}

	@Override
	public void print(long l) throws IOException {
		writer.print(l);
	}

	@Override
	public void print(float f) throws IOException {
		writer.print(f);
	}

	@Override
	public void print(double d) throws IOException {
		writer.print(d);
	}

	@Override
	public void print(char[] s) throws IOException {
		writer.print(s);
	}

	@Override
	public void print(String s) throws IOException {
		writer.print(s);
	}

	@Override
	public void print(Object obj) throws IOException {
		writer.print(obj);
	}

	@Override
	public void println() throws IOException {
		writer.println();
	}

	@Override
	public void println(boolean x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(char x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(int x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(long x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(float x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(double x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(char[] x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(String x) throws IOException {
		writer.println(x);
	}

	@Override
	public void println(Object x) throws IOException {
		writer.println(x);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// The only write override; the inherited java.io.Writer write methods for int, char[] and
		// String all funnel into this one.
		writer.write(cbuf, off, len);
	}

}
