/*
 * Adapts a JspWriter, supplied at construction, to WebLogic's ByteWriter interface;
 * setInitCharacterEncoding ignores its arguments, and write passes its String argument on to the
 * wrapped writer.
 */
package com.galtanor.util;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import weblogic.servlet.jsp.ByteWriter;

public class FakeByteWriter implements ByteWriter {
	private JspWriter writer = null;

	public FakeByteWriter(JspWriter writer) {
		this.writer = writer;
	}

	@Override
	public void setInitCharacterEncoding(String encoding, boolean implied) {
	}

	@Override
	public void write(byte[] b, String encoding) throws IOException {
		this.writer.write(encoding);
	}

}
