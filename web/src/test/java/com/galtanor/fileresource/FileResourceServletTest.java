package com.galtanor.fileresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.TestServer;

import com.galtanor.filter.Http;

/**
 * File resources through /vision/FileResourceServlet (upload, edit, open, download) and FileResourceBO.
 */
public class FileResourceServletTest {

	private static final String SERVLET = "/vision/FileResourceServlet";

	/**
	 * A multipart form with the text fields given in pairs and the file part "_file".
	 */
	private static Http upload(Http session, String op, String fileName, byte[] file, String... fields) throws Exception {
		String boundary = "----galtanor" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"_file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(file);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return session.send("POST", SERVLET + "?op=" + op, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	private static JSONObject child(ClientConnector c, String name) {
		JSONArray children = (JSONArray) c.remoteInvoke("CatalogTreeModule", "getChildElements", new Object[] { "DEFAULT_TREENODE" }).getResult();
		for (int i = 0; i < children.length(); i++) {
			if (name.equals(children.getJSONObject(i).getString("name"))) {
				return children.getJSONObject(i);
			}
		}
		throw new AssertionError(name);
	}

	private static String fileName(Http h) throws Exception {
		return new String(h.conn.getHeaderField("Content-Disposition").getBytes("ISO-8859-1"), "UTF-8");
	}

	@Test
	public void uploadsEditsOpensAndDownloadsFiles() throws Exception {
		Http admin = Http.admin();
		ClientConnector c = TestServer.admin();
		byte[] report = "华东 100\n华北 80\n".getBytes("UTF-8");
		String reply = upload(admin, "CREATE", "销售.txt", report, "_fileName", "sales", "_fileAlias", "销售报告", "_fileDesc", "月报",
				"_currentWindowv", "1", "_pResID", "DEFAULT_TREENODE").text();
		assertTrue(reply, reply.contains("'新建文件资源成功'"));
		String chart = (String) c.remoteInvoke("FileResourceBO", "createFileResourceElement", new Object[] { "DEFAULT_TREENODE", "chart", "图表", "", "" }).getResult();
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		upload(admin, "CREATE", "chart.png", png, "_resID", chart, "_fileName", "chart", "_fileAlias", "图表");
		assertArrayEquals(png, admin.get(SERVLET + "?op=OPEN&resId=" + chart).body);
		JSONObject sales = child(c, "sales");
		String id = sales.getString("id");
		assertEquals("FILE_RESOURCE", sales.getString("type"));
		assertEquals("TXT.gif", sales.getString("extended"));
		assertEquals("IMG.gif", child(c, "chart").getString("extended"));
		assertEquals("1", c.remoteInvoke("FileResourceBO", "getFileResourceSetting", new Object[] { id }).getResult());

		Http open = admin.get(SERVLET + "?op=OPEN&resId=" + id);
		assertArrayEquals(report, open.body);
		assertEquals("inline;filename=销售报告.txt", fileName(open));
		assertTrue(open.conn.getContentType(), open.conn.getContentType().startsWith("text/plain"));

		byte[] csv = "区域,金额\n华东,100\n".getBytes("UTF-8");
		reply = upload(admin, "EDIT", "销售.csv", csv, "_resID", id, "_fileAlias", "销售表", "_fileDesc", "", "_fileImage", "TXT.gif").text();
		assertTrue(reply, reply.contains("'修改文件资源成功'"));
		Http download = admin.get(SERVLET + "?op=DOWNLOAD&resId=" + id);
		assertArrayEquals(csv, download.body);
		assertEquals("attachment;filename=销售表.csv", fileName(download));
		assertEquals("EXCEL.gif", child(c, "sales").getString("extended"));

		upload(admin, "EDIT", "", new byte[0], "_resID", id, "_fileAlias", "销售表二", "_currentWindowv", "2");
		assertArrayEquals(csv, admin.get(SERVLET + "?op=DOWNLOAD&resId=" + id).body);
		assertEquals("销售表二", child(c, "sales").getString("alias"));
		assertEquals("2", c.remoteInvoke("FileResourceBO", "getFileResourceSetting", new Object[] { id }).getResult());
	}

	@Test
	public void reportsUnknownFoldersAndResources() throws Exception {
		Http admin = Http.admin();
		String reply = upload(admin, "CREATE", "a.txt", "a".getBytes(), "_fileName", "lost", "_pResID", "no-such-folder").text();
		assertTrue(reply, reply.contains("'新建文件资源失败："));
		reply = upload(admin, "EDIT", "a.txt", "a".getBytes(), "_resID", "no-such-file").text();
		assertTrue(reply, reply.contains("'修改文件资源失败："));
		try {
			TestServer.admin().remoteInvoke("FileResourceBO", "createFileResourceElement", new Object[] { "no-such-folder", "n", "", "", "" });
			throw new AssertionError();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CATALOG_ELEMENT_NOT_FOUND"));
		}
	}
}
