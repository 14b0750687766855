/*
 * Drives the servlet that renders report charts as FusionCharts XML, over real HTTP against the
 * test server. Each test opens the sales view in a logged-in session and defines a chart on it
 * through the report service. It then fetches that chart by clientId and chartId, sending the
 * session cookie so the servlet finds the same report. The assertions check categories, datasets,
 * gauge limits, map entities, paging and image-save options, charts embedded in report HTML, and
 * the error chart for unknown ids or a missing login.
 */
package com.galtanor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;
import bof.web.TestServer;

public class GetFusionChartXmlTest {

	/** The servlet's reply in the session of c (none when c is null). */
	static String get(ClientConnector c, String query, String charset) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url() + "/vision/GetFusionChartXml?" + query).openConnection();
		if (c != null) {
			// The connector keeps its session cookie in a private field, read here by reflection
			// so the plain HTTP request joins that session. When c is null no cookie is sent,
			// which the error test uses to appear logged out.
			Field f = ClientConnector.class.getDeclaredField("sessionCookie");
			f.setAccessible(true);
			conn.setRequestProperty("Cookie", (String) f.get(c));
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		// The tests decode with UTF-8 when they pass useUTF8=1 and with UTF-16 otherwise, matching
		// the servlet's reply.
		return out.toString(charset);
	}

	static String field(JSONObject view, String name) {
		JSONArray fields = view.getJSONObject("reportBean").getJSONArray("fields");
		// The loop ends only on a match, so the name must be one of the report's fields.
		for (int i = 0;; i++) {
			if (fields.getJSONObject(i).getString("name").equals(name)) {
				return fields.getJSONObject(i).getString("id");
			}
		}
	}

	/** A chart of AMOUNT (and QTY, when type2 is given) over x. */
	static JSONObject chart(JSONObject view, String x, String type, String setting, String type2) {
		// The setting text is wrapped in double quotes, so it must use single quotes inside, as
		// the gauge setting does.
		String y = "{id:'" + field(view, "AMOUNT") + "',alias:'金额',type:'" + type + "'" + (setting == null ? "" : ",setting:\"" + setting + "\"") + "}";
		// A second type adds QTY as another series. For example, Column with type2 DYRight yields
		// a Column dataset for 金额 and a Line dataset for 数量 on the secondary axis S.
		if (type2 != null) {
			y += ",{id:'" + field(view, "QTY") + "',alias:'数量',type:'" + type2 + "'}";
		}
		return JSONObject.fromString("{title:'销售',showValues:true,width:'400',height:'300',XAxis:[{id:'" + field(view, x) + "',alias:'x'}],YAxis:[" + y + "]}");
	}

	static JSONObject open(ClientConnector c) throws Exception {
		return (JSONObject) c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + Fixture.salesView() }).getResult();
	}

	static String create(ClientConnector c, JSONObject view, JSONObject chart) {
		return (String) c.remoteInvoke("ClientReportService", "createChart", new Object[] { view.getString("clientId"), chart }).getResult();
	}

	@Test
	public void multiSeriesChartOfOpenReport() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = open(c);
		String chartId = create(c, view, chart(view, "PRODUCT", "Column", null, "DYRight"));
		String xml = get(c, "clientId=" + view.getString("clientId") + "&chartId=" + chartId + "&useUTF8=1", "UTF-8");
		assertTrue(xml, xml.contains("<categories><category label=\"苹果\"/><category label=\"香蕉\"/>"));
		assertTrue(xml, xml.contains("<dataset seriesName=\"金额\" renderAs=\"Column\"><set value=\"100.5\"/><set value=\"40.0\"/>"));
		assertTrue(xml, xml.contains("<dataset seriesName=\"数量\" renderAs=\"Line\" parentYAxis=\"S\"><set value=\"10\"/>"));
	}

	@Test
	public void gridPageAndImageSaveInfo() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = open(c);
		JSONObject define = chart(view, "PRODUCT", "Column", null, null);
		// The chart is marked to show grid data, and the assertions below expect its categories to
		// follow the report's pages of three rows.
		define.put("showGridData", true);
		String q = "clientId=" + view.getString("clientId") + "&chartId=" + create(c, view, define) + "&useUTF8=1";
		c.remoteInvoke("ClientReportService", "setRowsPerPage", new Object[] { view.getString("clientId"), 3 });
		// Pages count from 0. Without pageIndex the chart holds the first three rows (苹果, 香蕉, 苹果),
		// and pageIndex=1 holds the next three. Adding isFlash and flashId puts an imageSaveURL in
		// the XML, written as JSON with escaped single quotes.
		String xml = get(c, q + "&pageIndex=1&isFlash=FLASH&flashId=f1", "UTF-8");
		assertTrue(xml, xml.contains("<categories><category label=\"橙子\"/><category label=\"白菜\"/><category label=\"白菜\"/></categories>"));
		assertTrue(xml, xml.contains("imageSaveURL=\"{\\'clientId\\':\\'" + view.getString("clientId")));
		assertTrue(xml, xml.contains("\\'flashId\\':\\'f1\\'}\""));
		// With noImageURLInfo=true, neither exportEnabled nor imageSaveURL appears in the chart.
		xml = get(c, q + "&noImageURLInfo=true", "UTF-8");
		assertTrue(xml, xml.contains("<category label=\"苹果\"/><category label=\"香蕉\"/><category label=\"苹果\"/></categories>"));
		assertTrue(xml, !xml.contains("exportEnabled") && !xml.contains("imageSaveURL"));
	}

	@Test
	public void chartXmlFromJavaInReportHtml() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = open(c);
		create(c, view, chart(view, "PRODUCT", "Column", null, "Line"));
		create(c, view, chart(view, "CATEGORY", "Pie2D", null, null));
		String html = (String) c.remoteInvoke("ClientReportService", "getReportHTML", new Object[] { view.getString("clientId") }).getResult();
		// A Column chart with a Line second series is drawn by the MSColumnLine3D movie. The Pie2D
		// chart over CATEGORY gets one set per category.
		assertTrue(html.contains("chartflashs/MSColumnLine3D.swf"));
		assertTrue(html.contains("chartflashs/Pie2D.swf"));
		assertTrue(html.contains("<dataset seriesName=\"金额\" renderAs=\"Column\"><set value=\"100.5\"/><set value=\"40.0\"/>"));
		assertTrue(html.contains("<set label=\"水果\" value=\"100.5\"/>"));
	}

	@Test
	public void pieGaugeAndMapCharts() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = open(c);
		String q = "clientId=" + view.getString("clientId") + "&chartId=";
		// Without useUTF8 the reply is little-endian UTF-16 led by a byte order mark, which
		// decoding as UTF-16LE keeps as the first character.
		String xml = get(c, q + create(c, view, chart(view, "PRODUCT", "Pie3D", null, null)), "UTF-16LE");
		assertTrue(xml, xml.startsWith("\ufeff<?xml version=\"1.0\" encoding=\"UTF-16\"?>"));
		assertTrue(xml, xml.contains("<set label=\"苹果\" value=\"100.5\"/><set label=\"香蕉\" value=\"40.0\"/>"));

		String gauge = "{angle:180,majorTMNumber:5,decimals:1,ranges:[{lower:0,upper:50,color:'FF0000'},{lower:50,upper:200,color:'00FF00'}]}";
		// The gauge limits are the outer bounds of its ranges, 0 to 200, and each range becomes a
		// color band with alpha 40.
		xml = get(c, q + create(c, view, chart(view, "PRODUCT", "Gauge", gauge, null)) + "&useUTF8=1", "UTF-8");
		assertTrue(xml, xml.contains("upperLimit=\"200.0\" lowerLimit=\"0.0\""));
		assertTrue(xml, xml.contains("<color minValue=\"0.0\" maxValue=\"50.0\" code=\"FF0000\" alpha=\"40\"/><color minValue=\"50.0\" maxValue=\"200.0\""));
		assertTrue(xml, xml.contains("value=\"100.5\""));

		// Registers map area SALESMAP and two child areas under it, which the map chart then lists
		// as entities.
		c.remoteInvoke("MapAreaService", "createMapArea", new Object[] { "SALESMAP", "中国", "", "China.swf", "600", "400", "" });
		c.remoteInvoke("MapAreaService", "createMapArea", new Object[] { "SALESMAP.EAST", "华东区", "SALESMAP", "", "100", "100", "华东" });
		c.remoteInvoke("MapAreaService", "createMapArea", new Object[] { "SALESMAP.NORTH", "华北区", "SALESMAP", "", "100", "100", "华北" });
		JSONObject map = chart(view, "REGION", "Map", null, null);
		String amount = field(view, "AMOUNT");
		// Each extColorRanges band is written as lower,upper,label,color, with bands separated by
		// semicolons. So 0,50,低,FF0000 becomes the first color element asserted below.
		map.put("mapSetting", JSONObject.fromString("{id:'SALESMAP',colorRange:'" + amount + "',extColorRanges:[{id:'" + amount + "',define:'0,50,低,FF0000;50,200,高,00FF00'}]}"));
		xml = get(c, q + create(c, view, map), "UTF-16");
		assertTrue(xml, xml.contains("<color minValue='0' maxValue='50' displayValue='低' color='FF0000' />"));
		assertTrue(xml, xml.contains("<entity  id='SALESMAP.EAST'"));
		assertTrue(xml, xml.contains("<entity  id='SALESMAP.NORTH'"));
		assertTrue(xml, xml.contains("<msr id='" + amount + "' value='100.5' />"));
	}

	@Test
	public void unknownChartReportOrUserGivesErrorChart() throws Exception {
		ClientConnector c = Fixture.sales();
		JSONObject view = open(c);
		String chartId = create(c, view, chart(view, "PRODUCT", "Column", null, null));
		String err = get(c, "clientId=" + view.getString("clientId") + "&chartId=nochart", "UTF-16");
		// An unknown chartId yields a chart whose caption carries the exception class and the
		// NOT_EXIST_QUERY_OBJECT code, separated by an encoded line break.
		assertTrue(err, err.contains("caption=\"错误：bof.BOFException&#13;NOT_EXIST_QUERY_OBJECT 查询对象不存在\""));
		assertTrue(get(c, "clientId=noreport&chartId=" + chartId, "UTF-16").contains("查询对象不存在"));
		// Without a session cookie, the servlet answers with a not-logged-in message instead of
		// the chart.
		assertTrue(get(null, "clientId=" + view.getString("clientId") + "&chartId=" + chartId, "UTF-16").contains("用户没有登录或会话已过期"));
	}
}
