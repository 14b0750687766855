package weblogic.servlet.jsp;

import java.io.IOException;

/**
 * Stand-in for the WebLogic server's JSP byte writer interface (host: Oracle WebLogic Server).
 * Only the members that com.galtanor.util.FakeByteWriter implements.
 */
public interface ByteWriter {

	void setInitCharacterEncoding(String encoding, boolean implied);

	void write(byte[] bytes, String text) throws IOException;
}
