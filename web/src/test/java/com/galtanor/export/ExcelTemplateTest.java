/*
 * Attaches an Excel template to a saved view and checks that Excel exports are written into it.
 * templateView builds the view with the designer and makes a two-sheet workbook with POI. It then
 * splices the workbook and a definition, both Base64 encoded, into the view's exported catalog XML
 * and imports that XML again. The first test's definition places fixed cells, maps columns by
 * header and marks a tail, and that test also downloads the template through the designer. The
 * second test gives an empty definition, so the export writes its usual layout onto the template's
 * first sheet and keeps the other sheets.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import bof.web.Fixture;
import bof.web.WebSession;

public class ExcelTemplateTest {

	/** A view over SALES with region, product and quantity, saved by the designer and given an Excel template through the catalog import. */
	private static String templateView(WebSession s, String define) throws Exception {
		JSONArray created = (JSONArray) s.call("BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false);
		String bvClientId = created.getString(0);
		List<String> fields = new ArrayList<String>();
		for (String f : new String[] { "REGION", "PRODUCT", "QTY" }) {
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		}
		s.call("BusinessViewService", "updateSelectFields", bvClientId, created.getJSONObject(1).getString("id"), fields);
		// System.nanoTime keeps the view name distinct, since both tests in this class save a
		// view.
		String viewId = (String) s.call("BusinessViewService", "saveAs", bvClientId, "DEFAULT_TREENODE", "tplview" + System.nanoTime(), "模板视图", "");
		s.call("BusinessViewService", "closeBusinessView", bvClientId);

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("模板");
		sheet.createRow(1).createCell(0).setCellValue("产品名");
		// Row 1 holds the header text the definition refers to, and row 6 the tail text, matching
		// field-header row='1' and tail-start-row='6'.
		sheet.createRow(6).createCell(0).setCellValue("制表人");
		wb.createSheet("说明").createRow(0).createCell(0).setCellValue("模板说明");
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		wb.write(xls);
		String xml = (String) s.call("CatalogTreeModule", "exportCatalogElements", (Object) new String[] { viewId });
		// Finds the start of the second-to-last closing tag, so the excelTemplate element is
		// inserted as the last child of the element closed there, not after the document's root.
		int end = xml.lastIndexOf("</", xml.lastIndexOf("</") - 1);
		xml = xml.substring(0, end) + "<excelTemplate><template>" + Base64.getEncoder().encodeToString(xls.toByteArray())
				+ "</template><define>" + Base64.getEncoder().encodeToString(define.getBytes("UTF-8")) + "</define></excelTemplate>"
				+ xml.substring(end);
		s.call("CatalogTreeModule", "importCatalogElements", "DEFAULT_TREENODE", xml);
		return viewId;
	}

	@Test
	public void exportsIntoTheViewsTemplateAndDownloadsTheTemplate() throws Exception {
		WebSession s = new WebSession();
		// The fixed part puts the current user name in A1 and literal text in B1. The body starts
		// data at row 2, with the product placed by its header name and the field at order 2,
		// counted from 0 and so the quantity, in column 1. The tail from row 6 puts the user name
		// in column 1.
		String viewId = templateView(s, "<template><fixed><formula row='0' col='0' value='CurrentUserName()'/>"
				+ "<normal-data row='0' col='1' value='销售表'/></fixed>"
				+ "<body field-data-start-row='2'><field-header type='FIELD-NAME' value='产品' row='1' col='0'/>"
				+ "<field-header type='FIELD-ORDER' value='2' row='1' col='1'/></body>"
				+ "<tail tail-start-row='6'><formula row='6' col='1' value='CurrentUserName()'/></tail></template>");
		JSONObject view = (JSONObject) s.call("ClientReportService", "openQuery", "MEM." + viewId);
		String clientId = view.getString("clientId");
		s.call("ClientReportService", "getReportData", clientId, 0);
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(s.export(clientId, "EXCEL", null))).getSheetAt(0);
		assertEquals("admin", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("销售表", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("苹果", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals(10, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
		// Eight data rows starting at row 2 end at row 9, and the tail row 6 of the template
		// follows at row 10.
		assertEquals("土豆", sheet.getRow(9).getCell(0).getStringCellValue());
		// a field the template does not name goes to the next free column; the tail moves under the data
		assertEquals("华东", sheet.getRow(9).getCell(2).getStringCellValue());
		assertEquals("制表人", sheet.getRow(10).getCell(0).getStringCellValue());
		assertEquals("admin", sheet.getRow(10).getCell(1).getStringCellValue());

		// The template download takes a designer client id, so the view is opened in the designer
		// first.
		JSONArray opened = (JSONArray) s.call("BusinessViewService", "openBusinessView", viewId);
		String bvClientId = opened.getString(0);
		byte[] template = s.request("/vision/DownloadExcelServlet", "bvClientId=" + bvClientId);
		// The header is read back as ISO-8859-1 bytes and decoded as UTF-8 because the file name
		// is sent as raw UTF-8.
		assertEquals("attachment;filename=模板视图.xls", new String(s.last.getHeaderField("Content-Disposition").getBytes("ISO-8859-1"), "UTF-8"));
		assertEquals("产品名", new HSSFWorkbook(new ByteArrayInputStream(template)).getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		// An unknown designer id yields an HTML page with an alert script instead of a file.
		String reply = new String(s.request("/vision/DownloadExcelServlet", "bvClientId=nosuch"), "UTF-8");
		assertTrue(reply, reply.startsWith("<script>parent.alert('下载失败："));
		assertTrue(s.last.getContentType().startsWith("text/html"));
	}

	@Test
	public void exportsIntoTheViewsTemplateWithoutDefinition() throws Exception {
		WebSession s = new WebSession();
		String viewId = templateView(s, "");
		String clientId = ((JSONObject) s.call("ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");
		s.call("ClientReportService", "getReportData", clientId, 0);
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(s.export(clientId, "EXCEL", "headerText=H")));
		HSSFSheet sheet = wb.getSheetAt(0);
		// the template's first sheet takes the report, its other sheets stay
		assertEquals("新建报表", wb.getSheetName(0));
		assertEquals("模板说明", wb.getSheet("说明").getRow(0).getCell(0).getStringCellValue());
		// Without a definition the plain layout applies: header text in row 0, column titles in
		// row 2, and data rows 3 to 10, which is why the last row number is 10.
		assertEquals("H", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("地区", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals("香蕉", sheet.getRow(4).getCell(1).getStringCellValue());
		assertEquals(7, sheet.getRow(10).getCell(2).getNumericCellValue(), 0);
		assertEquals(10, sheet.getLastRowNum());
	}
}
