/*
 * Runs the export servlet in each format against the open sales report and reads the produced
 * files back with POI, the PDF reader, Swing's RTF kit and JavaMail. It checks headers, tails,
 * hidden columns, merged cells, subtotals and resources. Export parameters travel as a query
 * string, while client settings such as hidden fields or merge rules are set first through
 * setClientConfig and apply to later exports of that report. fieldId looks up field ids by alias
 * and is also used by other test classes in the package. The last test checks the error replies
 * for an unknown type, a missing report and a logged-out user.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import java.net.URLEncoder;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.text.rtf.RTFEditorKit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import bof.web.WebSession;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ExportServletTest {

	/** The id of the report's field whose alias is given. */
	static String fieldId(WebSession s, String clientId, String alias) throws Exception {
		// Reads the report bean's field list through getQuery and returns the first match; an
		// alias that is not found fails the test with the whole list in the message.
		JSONObject view = (JSONObject) s.call("ClientReportService", "getQuery", clientId);
		JSONArray fields = view.getJSONObject("reportBean").getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			if (alias.equals(fields.getJSONObject(i).getString("alias"))) {
				return fields.getJSONObject(i).getString("id");
			}
		}
		throw new AssertionError(alias + " not in " + fields);
	}

	@Test
	public void exportsExcelWithHeaderAndTailAndDownloadsItOnce() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		// The CRLF in the header text splits it into two rows, and URL encoding keeps the line
		// break intact inside the parameter.
		byte[] xls = s.export(clientId, "EXCEL", "headerText=" + URLEncoder.encode("销售\r\n第二行", "UTF-8") + "&tailText=T1");
		assertEquals("application/vnd.ms-excel", s.last.getContentType());
		assertEquals("attachment;filename=新建报表.xls", new String(s.last.getHeaderField("Content-Disposition").getBytes("ISO-8859-1"), "UTF-8"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		assertEquals("销售", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("第二行", sheet.getRow(1).getCell(0).getStringCellValue());
		// Two header rows come first, so the column titles are at row 3 and the eight data rows at
		// rows 4 to 11, whose quantities add up to 95.
		HSSFRow header = sheet.getRow(3);
		assertEquals("地区", header.getCell(0).getStringCellValue());
		assertEquals("日期", header.getCell(5).getStringCellValue());
		double qty = 0;
		for (int r = 4; r < 12; r++) {
			qty += sheet.getRow(r).getCell(3).getNumericCellValue();
		}
		assertEquals(95, qty, 0);
		assertEquals("苹果", sheet.getRow(4).getCell(2).getStringCellValue());
		assertEquals(100.5, sheet.getRow(4).getCell(4).getNumericCellValue(), 0);
		// The tail text is at row 13, below the data that ends at row 11.
		assertEquals("T1", sheet.getRow(13).getCell(0).getStringCellValue());
		// the file is removed after its download: the same link a second time finds nothing
		String again = new String(s.request(s.last.getURL().toString(), null), "UTF-8");
		assertTrue(again, again.contains("下载文件不存在"));
	}

	@Test
	public void exportsPdfAndWordWithTemplateFunctionsInHeaderAndTail() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		s.call("ClientReportService", "setClientConfig", clientId,
				"{\"header\":\"<p>User CurrentUserName() Group CurrentUserGroupName()</p>\",\"tail\":\"<p>At CurrentTime()</p>\"}");
		String pdf = new PdfTextExtractor(new PdfReader(s.export(clientId, "PDF", null))).getTextFromPage(1);
		assertEquals("application/pdf", s.last.getContentType());
		assertTrue(pdf, pdf.contains("User admin Group CurrentUserGroupName()"));
		// Only the first two characters of the time are checked, so the assertion holds whatever
		// the clock reads.
		assertTrue(pdf, pdf.contains("At 20"));
		// Numbers appear with two decimals in the PDF, such as 100.50 and 10.50.
		assertTrue(pdf, pdf.contains("10 100.50 2026-01-05") && pdf.contains("7 10.50 2026-03-02"));
		assertTrue(pdf, pdf.contains("地区") && pdf.contains("苹果"));

		RTFEditorKit kit = new RTFEditorKit();
		javax.swing.text.Document doc = kit.createDefaultDocument();
		// headerHtml gives the Word export its own header text, while the tail from the client
		// config still appears.
		kit.read(new ByteArrayInputStream(s.export(clientId, "WORD", "headerHtml=" + URLEncoder.encode("<p>表头</p>", "UTF-8"))), doc, 0);
		String rtf = doc.getText(0, doc.getLength());
		assertTrue(rtf, rtf.contains("表头"));
		// The RTF text runs cell contents together without separators, so each whole row is
		// matched as one string.
		assertTrue(rtf, rtf.contains("华东水果苹果10100.50") && rtf.contains("华东蔬菜土豆710.50"));
		assertTrue(rtf, rtf.contains("At 20"));

		// merged cells next to a hidden column keep their own spans: no product is dropped
		s.call("ClientReportService", "setClientConfig", clientId, "{\"gridProp\":{\"mergeMaxCol\":2,\"mergeZ\":true,\"mergeH\":false,"
				+ "\"fieldProps\":{\"" + fieldId(s, clientId, "地区") + "\":{\"visible\":false}}}}");
		doc = kit.createDefaultDocument();
		kit.read(new ByteArrayInputStream(s.export(clientId, "WORD", null)), doc, 0);
		rtf = doc.getText(0, doc.getLength());
		assertTrue(rtf, !rtf.contains("华东") && rtf.contains("苹果10100.50") && rtf.contains("香蕉540.00") && rtf.contains("土豆710.50"));
		// A split with limit -1 gives one more piece than there are matches, so the category names
		// appear 5 times across the eight rows; the others are covered by merged spans.
		assertEquals(rtf, 5, rtf.split("水果|蔬菜", -1).length - 1);
	}

	@Test
	public void exportsCsvWithHiddenColumnAndSubtotalsAndTxtWithoutHeaderText() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		String product = fieldId(s, clientId, "产品");
		s.call("ClientReportService", "setClientConfig", clientId, "{\"gridProp\":{\"fieldProps\":{\"" + product + "\":{\"visible\":false}}}}");
		// ';' is the delimiter here, and the header and tail texts become the first and last
		// lines.
		String csv = new String(s.export(clientId, "CSV", "delimiter=;&headerText=H&tailText=T"), "UTF-8");
		String[] lines = csv.split("\r?\n");
		assertEquals("H", lines[0]);
		assertEquals("地区;类别;数量;金额;日期", lines[1]);
		assertEquals("T", lines[lines.length - 1]);

		String txt = new String(s.export(clientId, "TXT", "delimiter=,&headerText=H&tailText=T"), "UTF-8");
		assertEquals("text/plain", s.last.getContentType());
		assertTrue(txt, txt.startsWith("地区,类别,数量,金额,日期"));
		// TXT leaves out the header and tail texts, so its nine lines are the column titles and
		// the eight rows.
		assertEquals(9, txt.split("\r?\n").length);
	}

	@Test
	public void exportsHtmlAndMhtWithItsResources() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		// resourceBasePath replaces the server base in the stylesheet links of the HTML.
		String html = new String(s.export(clientId, "HTML", "resourceBasePath=" + URLEncoder.encode("http://example.test/bi/", "UTF-8")), "UTF-8");
		assertEquals("text/html", s.last.getContentType());
		assertTrue(html.contains("华东") && html.contains("土豆"));
		assertTrue(html, !html.contains("http://localhost:8080/bioffice/") && html.contains("http://example.test/bi/vision/css/base.css"));

		MimeMultipart mht = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(s.export(clientId, "MHT", null))).getContent();
		// The MHT has 19 parts with the page first; part 2 is the grid stylesheet, stored without
		// tabs and labelled with its server location.
		assertEquals(19, mht.getCount());
		assertTrue(mht.getBodyPart(0).getContent().toString().contains("白菜"));
		String css = new String(mht.getBodyPart(2).getInputStream().readAllBytes(), "UTF-8");
		assertTrue(css, css.contains("border-collapse") && !css.contains("\t"));
		assertEquals("http://localhost:8080/bioffice/vision/css/querygrid.css", mht.getBodyPart(2).getHeader("Content-Location")[0]);

		// the browser posts its own page as multipart/form-data
		String boundary = "----b";
		StringBuilder body = new StringBuilder();
		// Each form field becomes a part between boundary lines, and a final boundary ending in
		// '--' closes the body.
		for (String[] f : new String[][] { { "clientId", clientId }, { "type", "MHT" }, { "param", "<html>客户端页面</html>" } }) {
			body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n");
		}
		body.append("--" + boundary + "--\r\n");
		// Setting multipart makes the session post the body as multipart/form-data with that
		// boundary; it is cleared again so later requests are sent plainly.
		s.multipart = boundary;
		s.request("/vision/ExportServlet", body.toString());
		s.multipart = null;
		// The servlet replies with a redirect, the file is fetched from its Location, and the
		// MHT's first part is the posted page exactly as sent.
		mht = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(s.request(s.last.getHeaderField("Location"), null))).getContent();
		assertEquals("<html>客户端页面</html>", mht.getBodyPart(0).getContent().toString());
	}

	@Test
	public void mergesEqualNeighboursInExcelAlsoWhenTheGridIsEmpty() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		s.call("ClientReportService", "setClientConfig", clientId, "{\"gridProp\":{\"mergeMaxCol\":2,\"mergeZ\":true,\"mergeH\":false}}");
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(s.export(clientId, "EXCEL", null))).getSheetAt(0);
		String merged = "";
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			merged += sheet.getMergedRegion(i).formatAsString() + " ";
		}
		// 华东 华东 华北 华北 华东 华北 华北 华东 over 水果 x4, 蔬菜 x4
		assertEquals("A3:A4 B3:B4 A5:A6 B5:B6 A8:A9 B8:B9 ", merged);
		// A filter value that matches nothing empties the grid, and the export still writes the
		// column titles at row 1 and nothing after them.
		s.call("ClientReportService", "addFilterCondition", clientId, fieldId(s, clientId, "地区"), "无此地区");
		sheet = new HSSFWorkbook(new ByteArrayInputStream(s.export(clientId, "EXCEL", null))).getSheetAt(0);
		assertEquals("地区", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals(1, sheet.getLastRowNum());
	}

	@Test
	public void refusesUnknownTypeUnknownReportAndAnonymousUser() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		String reply = new String(s.request("/vision/ExportServlet", "clientId=" + clientId + "&type=DOCX"), "UTF-8");
		// No Location header means no download was prepared; the error comes back as an alert
		// script that names the type.
		assertNull(s.last.getHeaderField("Location"));
		assertTrue(reply, reply.startsWith("<script>parent.alert('导出失败：") && reply.contains("DOCX"));
		// An unknown client id and a missing one both give the same message.
		for (String query : new String[] { "clientId=nosuch&type=CSV", "type=CSV" }) {
			reply = new String(s.request("/vision/ExportServlet", query), "UTF-8");
			assertEquals("<script>parent.alert('导出失败：没有找到要导出的报表', '导出失败');</script>", reply);
		}
		WebSession anonymous = new WebSession();
		// Logging this second session out leaves it without a user, while the client id still
		// belongs to the first session.
		anonymous.call("UserService", "logout");
		reply = new String(anonymous.request("/vision/ExportServlet", "clientId=" + clientId + "&type=CSV"), "UTF-8");
		assertNull(anonymous.last.getHeaderField("Location"));
		assertTrue(reply, reply.contains("用户没有登录"));
	}
}
