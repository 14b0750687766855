/*
 * A servlet output stream that discards every byte written to it.
 */
package com.galtanor.util;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class FakeServletOutputStream extends ServletOutputStream {
	public FakeServletOutputStream() {
		super();
	}

	@Override
	public void write(int b) throws IOException {
	}
}
