/*
 * Creates a chart on the open sales report and checks how each export format carries it. Excel
 * embeds a JPEG picture rendered on the server, and PDF builds an image from a bitmap string sent
 * by the browser. HTML and MHT name the Flash movie for pie and gauge charts, which the server
 * must also serve. The chart definition is a format string whose only placeholder is the Y-axis
 * chart type.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import bof.web.WebSession;

public class ChartExportTest {

	@Test
	public void exportsChartsRenderedOnTheServerOrSentByTheBrowser() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		String region = ExportServletTest.fieldId(s, clientId, "地区");
		String qty = ExportServletTest.fieldId(s, clientId, "数量");
		String chart = "{\"XAxis\":[{\"id\":\"" + region + "\",\"alias\":\"地区\"}],\"YAxis\":[{\"id\":\"" + qty
				+ "\",\"alias\":\"数量\",\"type\":\"%s\"}],\"title\":\"销量\",\"width\":\"350\",\"height\":\"200\"}";
		// The placeholder takes the chart type, so every chart created below reuses the same axes,
		// title and size.
		String chartId = (String) s.call("ClientReportService", "createChart", clientId, JSONObject.fromString(String.format(chart, "Column3D")));

		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(s.export(clientId, "EXCEL", null)));
		List<HSSFPictureData> pictures = wb.getAllPictures();
		assertEquals(1, pictures.size());
		assertEquals("jpeg", pictures.get(0).suggestFileExtension());
		// JPEG data starts with the byte 0xFF; the mask turns the signed byte into 255 for the
		// comparison.
		assertEquals(0xFF, pictures.get(0).getData()[0] & 0xFF);

		// the browser's bitmap: rows split by ';', runs of colour_count
		String info = "{\"chartId\":\"" + chartId + "\",\"data\":\"FF0000_20;00FF00_10,_10\",\"bgcolor\":\"FFFFFF\",\"width\":20,\"height\":2}";
		String pdf = new String(s.export(clientId, "PDF", "chartDataInfo=" + URLEncoder.encode(info, "UTF-8")), "ISO-8859-1");
		// Decoding as ISO-8859-1 maps every byte to one character, so the PDF's image dictionary
		// keys can be searched as text.
		assertTrue(pdf.contains("/Subtype/Image") && pdf.contains("/Width 20") && pdf.contains("/Height 2"));

		// the movies that the HTML of a pie and a gauge chart names are served; the MHT export names them too
		for (String[] type : new String[][] { { "Pie3D", "Pie3D.swf" }, { "Gauge", "AngularGauge.swf" } }) {
			s.call("ClientReportService", "createChart", clientId, JSONObject.fromString(String.format(chart, type[0])));
			String html = new String(s.export(clientId, "HTML", null), "UTF-8");
			assertTrue(html.contains("\"chartflashs/" + type[1] + "\""));
			s.request("/vision/chartflashs/" + type[1], null);
			assertEquals(type[1], 200, s.last.getResponseCode());
			assertTrue(new String(s.export(clientId, "MHT", null), "UTF-8").contains(type[1]));
		}
	}
}
