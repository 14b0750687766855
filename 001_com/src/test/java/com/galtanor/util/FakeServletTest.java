/*
 * Two tests run the fake servlet classes without a container. The first lays out a temporary web
 * root and reads it back through FakeServletContext. It also uses that context as the key for
 * CommonUtil's property reads and writes. The second lays a parameter overlay over a proxy request
 * and joins byte and text writes into one FakeJspWriter.
 */
package com.galtanor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import bof.util.CommonUtil;
import bof.util.StringUtil;

/**
 * The offline servlet environment, and the per-application properties that CommonUtil keeps through it.
 */
public class FakeServletTest {

	@Test
	public void servesWebFilesAndKeepsPropertiesPerApplication() throws Exception {
		// The context serves files from src/web under the base path, so a.txt here answers to
		// /vision/a.txt.
		File base = Files.createTempDirectory("fake-web").toFile();
		new File(base, "src/web/vision").mkdirs();
		Files.write(new File(base, "src/web/vision/a.txt").toPath(), "甲".getBytes("UTF-8"));
		FakeServletContext context = new FakeServletContext(base.getPath());
		assertEquals("甲", StringUtil.readFromStream(context.getResourceAsStream("/vision/a.txt"), "UTF-8"));
		assertNull(context.getResourceAsStream("/vision/none.txt"));
		// The relative path is joined after the base plus /src/web/, with the separating slash
		// added.
		assertEquals(base.getPath() + "/src/web/vision/a.txt", context.getRealPath("vision/a.txt"));
		assertEquals(new File(System.getProperty("java.io.tmpdir")), context.getAttribute("javax.servlet.context.tempdir"));

		File props = new File(base, "app.properties");
		CommonUtil util = CommonUtil.getInstance();
		// Before any write the properties file does not exist yet, and the read gives null rather
		// than failing.
		assertNull(util.getPropConfigValue(context, props.getPath(), "timeout"));
		assertTrue(util.setPropConfigValue(context, props.getPath(), "timeout", "30"));
		assertTrue(util.setPropConfigValue(context, props.getPath(), "title", "报表"));
		assertEquals("30", util.getPropConfigValue(context, props.getPath(), "timeout"));
		assertEquals("报表", util.getPropConfigValue(context, props.getPath(), "title"));
		Properties stored = new Properties();
		stored.load(new FileInputStream(props));
		// On disk the key carries a web. prefix, while the reads above use the bare name.
		assertEquals("30", stored.getProperty("web.timeout"));
		// A file in a directory that does not exist cannot be written, and the setter reports this
		// with false.
		assertFalse(util.setPropConfigValue(context, new File(base, "none/app.properties").getPath(), "timeout", "1"));
	}

	@Test
	public void wrapsRequestParametersAndWritesJspText() throws Exception {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("ids", new String[] { "1", "2" });
		// The proxy answers only getParameterMap and returns null for every other method, so the
		// wrapper's results for ids must come from that map.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameterMap") ? params : null);
		FakeHttpServletRequestWrapper wrapper = new FakeHttpServletRequestWrapper(request);
		wrapper.setParameter("name", "销售");
		assertEquals("1", wrapper.getParameter("ids"));
		assertArrayEquals(new String[] { "1", "2" }, wrapper.getParameterValues("ids"));
		assertArrayEquals(new String[] { "销售" }, wrapper.getParameterValues("name"));
		assertNull(wrapper.getParameterValues("none"));
		assertEquals(2, Collections.list(wrapper.getParameterNames()).size());
		// setParameter keeps its value inside the wrapper; the caller's map is left without name.
		assertFalse(params.containsKey("name"));

		StringWriter text = new StringWriter();
		FakeJspWriter out = new FakeJspWriter(new PrintWriter(text));
		// The output holds 报表 once, so the byte array and its string are not both written.
		new FakeByteWriter(out).write("报表".getBytes("UTF-8"), "报表");
		out.print(1);
		out.write(new char[] { 'a', 'b' }, 0, 2);
		out.flush();
		assertEquals("报表1ab", text.toString());
	}
}
