/*
 * Exercises file resources end to end. Multipart uploads to the servlet create and edit resources,
 * and GET requests open or download their bytes. The catalog tree and FileResourceBO then show the
 * stored name, alias, icon and setting. A second test checks that the servlet and the business
 * object both report unknown folders and resource ids.
 */
package com.galtanor.fileresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.TestServer;
import bof.web.WebSession;

/**
 * File resources through /vision/FileResourceServlet (upload, edit, open, download) and FileResourceBO.
 */
public class FileResourceServletTest {

	private static final String SERVLET = "/vision/FileResourceServlet";

	/**
	 * The text answer to a multipart form with the text fields given in pairs and the file part "_file".
	 */
	private static String upload(WebSession session, String op, String fileName, byte[] file, String... fields) throws Exception {
		return new String(session.upload(SERVLET + "?op=" + op, "_file", fileName, file, fields), "UTF-8");
	}

	private static JSONObject child(ClientConnector c, String name) {
		// Searches only the direct children of DEFAULT_TREENODE and fails the test with the name
		// if none matches.
		JSONArray children = (JSONArray) c.remoteInvoke("CatalogTreeModule", "getChildElements", new Object[] { "DEFAULT_TREENODE" }).getResult();
		for (int i = 0; i < children.length(); i++) {
			if (name.equals(children.getJSONObject(i).getString("name"))) {
				return children.getJSONObject(i);
			}
		}
		throw new AssertionError(name);
	}

	private static String fileName(WebSession h) throws Exception {
		// Re-encodes the header as ISO-8859-1 and decodes those bytes as UTF-8 to recover a
		// Chinese file name from the Content-Disposition of the last response.
		return new String(h.last.getHeaderField("Content-Disposition").getBytes("ISO-8859-1"), "UTF-8");
	}

	@Test
	public void uploadsEditsOpensAndDownloadsFiles() throws Exception {
		WebSession admin = new WebSession();
		ClientConnector c = TestServer.admin();
		byte[] report = "华东 100\n华北 80\n".getBytes("UTF-8");
		// _currentWindowv is stored as the resource's setting, which is read back as "1" below.
		String reply = upload(admin, "CREATE", "销售.txt", report, "_fileName", "sales", "_fileAlias", "销售报告", "_fileDesc", "月报",
				"_currentWindowv", "1", "_pResID", "DEFAULT_TREENODE");
		assertTrue(reply, reply.contains("'新建文件资源成功'"));
		// Creates an empty element first; the next upload fills it by _resID instead of creating a
		// resource under a folder.
		String chart = (String) c.remoteInvoke("FileResourceBO", "createFileResourceElement", new Object[] { "DEFAULT_TREENODE", "chart", "图表", "", "" }).getResult();
		// The four leading bytes of a PNG signature are enough to make an image file.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		upload(admin, "CREATE", "chart.png", png, "_resID", chart, "_fileName", "chart", "_fileAlias", "图表");
		assertArrayEquals(png, admin.request(SERVLET + "?op=OPEN&resId=" + chart, null));
		JSONObject sales = child(c, "sales");
		String id = sales.getString("id");
		assertEquals("FILE_RESOURCE", sales.getString("type"));
		// The icon follows the uploaded file's extension: TXT.gif for .txt and IMG.gif for .png.
		assertEquals("TXT.gif", sales.getString("extended"));
		assertEquals("IMG.gif", child(c, "chart").getString("extended"));
		assertEquals("1", c.remoteInvoke("FileResourceBO", "getFileResourceSetting", new Object[] { id }).getResult());

		assertArrayEquals(report, admin.request(SERVLET + "?op=OPEN&resId=" + id, null));
		// OPEN answers inline and names the file by its alias plus the uploaded extension.
		assertEquals("inline;filename=销售报告.txt", fileName(admin));
		assertTrue(admin.last.getContentType(), admin.last.getContentType().startsWith("text/plain"));

		byte[] csv = "区域,金额\n华东,100\n".getBytes("UTF-8");
		// Replacing the file with a .csv changes the icon to EXCEL.gif, even though TXT.gif is
		// passed as _fileImage.
		reply = upload(admin, "EDIT", "销售.csv", csv, "_resID", id, "_fileAlias", "销售表", "_fileDesc", "", "_fileImage", "TXT.gif");
		assertTrue(reply, reply.contains("'修改文件资源成功'"));
		assertArrayEquals(csv, admin.request(SERVLET + "?op=DOWNLOAD&resId=" + id, null));
		// DOWNLOAD answers as an attachment under the new alias.
		assertEquals("attachment;filename=销售表.csv", fileName(admin));
		assertEquals("EXCEL.gif", child(c, "sales").getString("extended"));

		// An edit with an empty file name and no bytes keeps the stored content but still updates
		// the alias and the setting.
		upload(admin, "EDIT", "", new byte[0], "_resID", id, "_fileAlias", "销售表二", "_currentWindowv", "2");
		assertArrayEquals(csv, admin.request(SERVLET + "?op=DOWNLOAD&resId=" + id, null));
		assertEquals("销售表二", child(c, "sales").getString("alias"));
		assertEquals("2", c.remoteInvoke("FileResourceBO", "getFileResourceSetting", new Object[] { id }).getResult());
	}

	@Test
	public void reportsUnknownFoldersAndResources() throws Exception {
		WebSession admin = new WebSession();
		String reply = upload(admin, "CREATE", "a.txt", "a".getBytes(), "_fileName", "lost", "_pResID", "no-such-folder");
		assertTrue(reply, reply.contains("'新建文件资源失败："));
		reply = upload(admin, "EDIT", "a.txt", "a".getBytes(), "_resID", "no-such-file");
		assertTrue(reply, reply.contains("'修改文件资源失败："));
		try {
			TestServer.admin().remoteInvoke("FileResourceBO", "createFileResourceElement", new Object[] { "no-such-folder", "n", "", "", "" });
			// Reached only if the call does not throw.
			throw new AssertionError();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CATALOG_ELEMENT_NOT_FOUND"));
		}
	}
}
