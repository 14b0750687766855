/*
 * Serves chart XML for a report that a logged-in user already holds in the session under the
 * clientId parameter. writeChartXml fetches a page of grid data from that report. writeXML then
 * picks one writer from the Y-axis series types: pie, gauge, map, or a combined column/line chart.
 * Each writer reads the request back through the state module that service binds, to choose UTF-8
 * (when useUTF8 is present) or UTF-16 and to build image-save attributes. The report's
 * rows-per-page and the chart's image-save flag are changed for the request under locks and
 * restored afterwards. A RuntimeException is answered with a one-category chart whose caption
 * carries the error.
 */
package com.galtanor.report;

import bof.BOFException;
import bof.config.ISystemConfig;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.util.FusionChartUtil;
import bof.util.StringUtil;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.repository.DataFormat;
import com.galtanor.repository.DataFormatDAO;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.MapArea;
import com.galtanor.util.SysParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import java.util.Base64;

/**
 * Overrides service rather than doGet/doPost, so every HTTP method takes the same path. Besides
 * constants it keeps no instance state, so one instance can serve concurrent requests.
 */
public class GetFusionChartXml extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final static Logger log = Logger.getLogger(GetFusionChartXml.class);

	// 非UTF-8输出时使用的编码(UnicodeLittle)
	private final String responseEncoding = "UnicodeLittle";

	/**
	 * The session and request must be bound before writeChartXml runs, because the writers and
	 * setImageSaveInfo fetch the request from the state module, not from a parameter. BOFException
	 * is thrown undeclared from methods that only declare IOException, so it is unchecked and ends
	 * up in this catch. IOExceptions are not caught and propagate to the container.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			GaltaNorModule.getInstance().getStateModule().setSession(
					request.getSession());
			GaltaNorModule.getInstance().getStateModule().setRequest(request);
			writeChartXml(request, response);
		} catch (RuntimeException e) {
			log.error("Error", e);
			// The error reply is always UTF-16, whatever useUTF8 says.
			response.setContentType("text/xml;charset=" + "UTF-16");
			String message = e.getMessage() == null ? "" : e.getMessage();
			// The message is escaped for &, < and double quotes so it fits inside the caption
			// attribute; &#13; separates it from the class name. For example, the message a<b
			// becomes a&lt;b.
			String msg = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><chart caption=\"错误："
					+ e.getClass().getName()
					+ "&#13;"
					+ message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&#34;")
					+ "\" showValues=\"0\" baseFontSize=\"12\" bgColor=\"FFFFFF\" bgAlpha=\"0\" showBorder=\"0\"><categories><category label=\"错误\"/></categories><dataset/></chart>";
			response.getOutputStream().write(msg.getBytes("UTF-16"));
		}
	}

	private void writeChartXml(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// pageIndex defaults to 0 when absent. A non-numeric value throws NumberFormatException,
		// which service turns into an error chart.
		String clientId = request.getParameter("clientId");
		String chartId = request.getParameter("chartId");
		String pageId = request.getParameter("pageIndex");
		boolean noImageURLInfo = "true"
				.equalsIgnoreCase(request.getParameter("noImageURLInfo"));
		int pageIndex;
		if (pageId == null) {
			pageIndex = 0;
		} else {
			pageIndex = Integer.valueOf(pageId);
		}
		// The login check comes before the session lookup, so an anonymous caller gets
		// CLIENT_USER_NOT_LOGIN rather than NOT_EXIST_QUERY_OBJECT.
		if (GaltaNorModule.getInstance().getStateModule().getCurrentUser() == null) {
			// 用户没有登陆
			throw new BOFException(GaltaNorErrorCode.CLIENT_USER_NOT_LOGIN);
		}
		SimpleReportBO simpleReportBO = (SimpleReportBO) GaltaNorModule
				.getInstance().getStateModule().getSessionAttribute(clientId);
		if (simpleReportBO == null) {
			throw new BOFException(GaltaNorErrorCode.NOT_EXIST_QUERY_OBJECT);
		}
		// The report object is locked first and then its business view, both for the whole write.
		// Concurrent requests for the same clientId therefore run one after another, and the
		// temporary rows-per-page change below is not seen by them.
		synchronized (simpleReportBO) {
			synchronized (simpleReportBO.getBusinessView()) {
				Chart chart = simpleReportBO.getChart(chartId);
				if (chart == null) {
					throw new BOFException(
							GaltaNorErrorCode.NOT_EXIST_QUERY_OBJECT);
				}
				// The current page size is saved here so the finally block can restore it after
				// the chart-only paging below.
				int currentRow = simpleReportBO.getRowsPerPage();
				// Row cap: the default is 100, replaced by the FUSION_CHART_MAXROW setting when it
				// parses, then lowered to the user's query limit. For example, a setting of 500
				// with a user limit of 200 gives 200. A setting of abc with a user limit of 300
				// keeps 100.
				int max = 100;
				ISystemConfig config = GaltaNorModule.getInstance()
						.getSystemConfigService().getSystemConfig(
								SysParams.FUSION_CHART_MAXROW.name());
				if (config != null && !StringUtil.isNullOrEmpty(config.getValue())) {
					try {
						max = Integer.parseInt(config.getValue());
					} catch (NumberFormatException e) {
						// ignore
					}
				}
				int queryMaxRow = GaltaNorModule.getInstance()
						.getUserManagerModule().getCurrentUserQueryMaxRow();
				if (queryMaxRow < max) {
					max = queryMaxRow;
				}
				// This stays true unless noImageURLInfo is set, so the finally block writes back
				// either the saved flag or nothing.
				boolean needImageURLInfoOldValue = true;
				try {
					GridData data;
					// A chart shown with its grid follows the report's requested page. Otherwise
					// the page size is set to the row cap and page 0 is read, so the chart shows
					// the first max rows.
					if (chart.getDefine().isShowGridData()) {
						// 使用报表的分页机制
						data = simpleReportBO.getGridData(pageIndex);
					} else {
						// 使用图表自身的分页机制
						simpleReportBO.setRowsPerPage(max);
						data = simpleReportBO.getGridData(0);
					}
					// When the report adds a total row but this chart hides subtotals, that row is
					// removed from the fetched list. It is the first row if totals come first,
					// otherwise the last. An empty or null list is left alone.
					if (!chart.getDefine().isShowSubTotal()
							&& simpleReportBO.getSubtotalSetting() != null
							&& simpleReportBO.getSubtotalSetting().isTotal()
							&& data.getData() != null
							&& data.getData().size() > 0) {
						if (simpleReportBO.getSubtotalSetting().isTotalFirst()) {
							data.getData().remove(0);
						} else {
							data.getData().remove(data.getData().size() - 1);
						}
					}
					// The map and multi-series writers index this list by grid header position, so
					// its order must match the columns of data.
					List<ReportField> fields = null;
					if (simpleReportBO.getBusinessView().isRawSqlView()) {
						fields = simpleReportBO.getRawSqlOutputFields();
					} else {
						fields = simpleReportBO.getAllFields();
					}
					// This encoding only sets the content type and the branch below; each writer
					// re-reads useUTF8 itself to pick the bytes it writes.
					final String encoding; // manual xml use
					if (GaltaNorModule.getInstance().getStateModule()
							.getRequest().getParameter("useUTF8") != null) {
						encoding = "UTF-8";
					} else {
						encoding = "UTF-16";
					}
					response.setContentType("text/xml;charset=" + encoding);
					response.setBufferSize(4096);
					if (noImageURLInfo) {
						needImageURLInfoOldValue = chart.getDefine()
								.isNeedImageSaveURLInfo();
						// The image-save flag on the shared chart definition is cleared for this
						// request only; the finally block puts back the value saved above.
						chart.getDefine().setNeedImageSaveURLInfo(false);
					}
					// The XML is built in memory first. If a writer throws, nothing has reached
					// the response body, and service can still send the error chart.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					writeXML(chart, fields, data, baos);

					if (GaltaNorModule.getInstance().getStateModule()
							.getRequest().getParameter("useUTF8") != null) {
						response.getOutputStream().write(baos.toByteArray());
					} else {
						// In the non-UTF-8 path every writer produces UTF-16 bytes, including
						// writeMapXML, which encodes its string directly. The bytes are decoded as
						// UTF-16 and re-encoded with the UnicodeLittle charset.
						String content = baos.toString("UTF-16");
						response.getOutputStream().write(
								content.getBytes(this.responseEncoding));
					}
				} finally {
					// Rows-per-page is restored only in the branch that changed it, and the image
					// flag only when it was cleared. This runs even when writing fails.
					if (!chart.getDefine().isShowGridData()) {
						simpleReportBO.setRowsPerPage(currentRow);
					}
					if (noImageURLInfo) {
						chart.getDefine().setNeedImageSaveURLInfo(
								needImageURLInfoOldValue);
					}
				}
			}
		}
	}

	/**
	 * 根据图表类型输出图表XML
	 * 
	 * @param fields
	 *            所有字段
	 * @param out
	 *            要输出的流
	 * @throws java.io.IOException
	 *             输出流IO异常
	 */
	public void writeXML(Chart chart, List<ReportField> fields,
			GridData data, OutputStream out) throws IOException {
		// The first Y series whose type is Pie2D, Pie3D, Gauge or Map decides the writer, because
		// each match breaks the loop. For example, types [Column, Gauge, Pie3D] give a gauge. With
		// no such type the multi-series writer is used. A null series type throws
		// NullPointerException here.
		boolean pie = false;
		boolean gauge = false;
		boolean map = false;
		ChartDefine define = chart.getDefine();
		for (ChartSeriesDefine yAxis : define.getYAxis()) {
			String type = yAxis.getType();
			if (type.equals("Pie2D")
					|| type.equals("Pie3D")) {
				pie = true;
				break;
			} else if (type.equals("Gauge")) {
				gauge = true;
				break;
			} else if (type.equals("Map")) {
				map = true;
				break;
			}
		}
		if (pie) {
			writePie3D(chart, data, out);
		} else if (gauge) {
			writeGaugeXML(chart, data, out);
		} else if (map) {
			writeMapXML(chart, fields, data, out);
		} else {
			writeMultiSeriesXML(chart, fields, data, out);
		}
	}

	/**
	 * Declares no IOException: SAX and IO failures are wrapped in BOFException, and a missing Y or
	 * X column raises IllegalArgumentException.
	 */
	private void writeGaugeXML(Chart chart, GridData data, OutputStream out) {
		final String encoding; // manual xml use
		if (GaltaNorModule.getInstance().getStateModule().getRequest()
				.getParameter("useUTF8") != null) {
			encoding = "UTF-8";
		} else {
			encoding = "UTF-16";
		}
		TransformerHandler handler = XmlUtility.newTransformerHandler(out,
				encoding);
		int yIndex = -1;
		ChartDefine define = chart.getDefine();
		ChartSeriesGaugeSetting setting = null;
		// 找到索引
		int xIndex = -1;
		// Every Y series is checked, so the last one that matches a header sets yIndex. The gauge
		// settings are parsed from that series' JSON, with the ranges list mapped to
		// ChartSeriesGaugeSettingRange. A later match without settings keeps an earlier parsed
		// setting.
		for (ChartSeriesDefine yAxis : define.getYAxis()) {
			String yId = yAxis.getId();
			for (int i = 0; i < data.getHeaders().size(); i++) {
				if (yId.equals(data.getHeaders().get(i).getId())) {
					yIndex = i;
					if (yAxis.getSetting() != null) {
						JSONObject obj = JSONObject
								.fromString(yAxis.getSetting());
						Map<String, Class> classMap = new Hashtable<String, Class>();
						classMap.put("ranges", ChartSeriesGaugeSettingRange.class);
						setting = (ChartSeriesGaugeSetting) JSONObject.toBean(
								obj, ChartSeriesGaugeSetting.class, classMap);
					}
					break;
				}
			}
		}
		if (yIndex < 0) {
			throw new IllegalArgumentException("数值(Y)轴没有找到");
		}
		try {
			handler.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "bgColor", "", "FFFFFF");
			attrs.addAttribute("", "", "bgAlpha", "", "0");
			attrs.addAttribute("", "", "gaugeAlpha", "", "0");
			attrs.addAttribute("", "", "showBorder", "", "0");

			attrs.addAttribute("", "", "baseFontColor", "", "FFFFFF");
			attrs.addAttribute("", "", "majorTMColor", "", "CCCCCC");
			attrs.addAttribute("", "", "toolTipBgColor", "", "333333");
			attrs.addAttribute("", "", "placeValuesInside", "", "1");
			attrs.addAttribute("", "", "annRenderDelay", "", "0");
			attrs.addAttribute("", "", "gaugeFillMix", "", "");
			attrs.addAttribute("", "", "pivotRadius", "", "10");
			attrs.addAttribute("", "", "showPivotBorder", "", "0");
			attrs.addAttribute("", "", "pivotFillMix", "", "{CCCCCC},{333333}");
			attrs.addAttribute("", "", "pivotFillRatio", "", "50,50");
			attrs.addAttribute("", "", "showShadow", "", "0");
			attrs.addAttribute("", "", "adjustTM", "", "0");

			setImageSaveInfo(chart, attrs);
			// Without ranges the scale is 0 to 100 over 270 degrees. With ranges, the upper limit
			// comes from the last range and the lower limit from the first, so ranges are expected
			// in ascending order.
			double upper = 100;
			double lower = 0;
			int angle = 270;
			int radius = 100;
			if (setting != null && setting.getRanges().size() > 0) {
				upper = setting.getRanges().get(setting.getRanges().size() - 1)
						.getUpper();
				lower = setting.getRanges().get(0).getLower();
				angle = setting.getAngle();
			}
			// Width and height must be integer strings; anything else throws NumberFormatException
			// and becomes an error chart.
			int width = Integer.parseInt(define.getWidth());
			int height = Integer.parseInt(define.getHeight());
			int xPos = width / 2;
			int yPos = height / 2;
			// Example: angle 180, width 500, height 300 gives radius min(200, 200) = 200 and
			// origin (250, max(250, 125)) = (250, 250). Any other angle with the same size gives
			// radius (300 − 100) / 2 = 100, centred at (250, 150).
			if (angle == 180) {
				radius = Math.min((width - 100) / 2, height - 100);
				yPos = Math.max(radius + 50, (height - 50) / 2);
			} else {
				radius = (Math.min(width, height) - 100) / 2;
			}
			int decimals = 0;
			if (setting != null) {
				decimals = setting.getDecimals();
			}
			attrs.addAttribute("", "", "decimals", "", Integer
					.toString(decimals));
			int majorTMNumber = 6;
			if (setting != null) {
				majorTMNumber = setting.getMajorTMNumber();
			}
			attrs.addAttribute("", "", "majorTMNumber", "", Integer
					.toString(majorTMNumber));
			attrs.addAttribute("", "", "upperLimit", "", Double.toString(upper));
			attrs.addAttribute("", "", "lowerLimit", "", Double.toString(lower));
			attrs.addAttribute("", "", "gaugeOuterRadius", "", Integer
					.toString(radius));
			attrs.addAttribute("", "", "gaugeOriginX", "", Integer
					.toString(xPos));
			attrs.addAttribute("", "", "gaugeOriginY", "", Integer
					.toString(yPos));
			attrs.addAttribute("", "", "gaugeScaleAngle", "", Integer
					.toString(angle));
			// Only a full-circle scale blanks the upper-limit label, with a single space.
			if (angle == 360) {
				attrs.addAttribute("", "", "upperLimitDisplay", "", " ");
			}
			// The inner radius is always 20 less than the outer; a radius of 100 gives 80.
			attrs
					.addAttribute("", "", "gaugeInnerRadius", "", Integer
							.toString((radius - 20)));
			attrs.addAttribute("", "", "forceDecimals", "", "1");
			handler.startElement("", "", "chart", attrs);
			handler
					.startElement("", "", "colorRange",
							new AttributesImpl());
			// One color band per range, in list order, each at alpha 40. With no settings the
			// colorRange element is written empty.
			if (setting != null) {
				for (ChartSeriesGaugeSettingRange range : setting.getRanges()) {
					attrs = new AttributesImpl();
					attrs.addAttribute("", "", "minValue", "", Double
							.toString(range.getLower()));
					attrs.addAttribute("", "", "maxValue", "", Double
							.toString(range.getUpper()));
					attrs
							.addAttribute("", "", "code", "", range.getColor());
					attrs.addAttribute("", "", "alpha", "", "40");
					handler.startElement("", "", "color", attrs);
					handler.endElement("", "", "color");
				}
			}
			handler.endElement("", "", "colorRange");
			handler.startElement("", "", "dials", new AttributesImpl());
			attrs = new AttributesImpl();
			attrs.addAttribute("", "", "borderColor", "", "FFFFFF");
			attrs.addAttribute("", "", "bgColor", "", "000000,CCCCCC,000000");
			attrs.addAttribute("", "", "borderAlpha", "", "0");
			attrs.addAttribute("", "", "baseWidth", "", "10");
			// The dial shows the Y value of the first data row only.
			CellData cell = data.get(0, yIndex);
			String yAxisValue = getCellDataValue(cell);
			attrs.addAttribute("", "", "value", "", yAxisValue);
			// For the click link the X column is found the same way, with the last matching X
			// series winning; if none matches an exception is thrown. All three values go through
			// escapeJsString so they cannot break the single-quoted JavaScript arguments.
			if (define.getClickEvent()) {
				// 如果没有找到索引，则找到索引
				if (xIndex < 0) {
					for (ChartSeriesDefine xAxis : define.getXAxis()) {
						String xId = xAxis.getId();
						for (int i = 0; i < data.getHeaders().size(); i++) {
							if (xId.equals(data.getHeaders().get(i).getId())) {
								xIndex = i;
								break;
							}
						}
					}
					if (xIndex < 0) {
						throw new IllegalArgumentException("分类(X)轴没有找到");
					}
				}

				attrs.addAttribute("", "", "link", "", "javaScript:doChartSeriesClick('"
						+ chart.getId() + "','" + escapeJsString(String.valueOf(data.get(0, xIndex).getValue())) + "','"
						+ escapeJsString(data.get(0, xIndex).getDisplayValue()) + "','" + escapeJsString(yAxisValue) + "');");
			}

			handler.startElement("", "", "dial", attrs);
			handler.endElement("", "", "dial");
			handler.endElement("", "", "dials");
			// The annotations are centred on the gauge origin computed above.
			writeGaugeAnnotations(define, xPos, yPos, angle, radius, handler);
			handler.endElement("", "", "chart");
			handler.endDocument();
			out.flush();
		} catch (SAXException e) {
			throw new BOFException(GaltaNorErrorCode.XML_ERROR, e);
		} catch (IOException e) {
			throw new BOFException(GaltaNorErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * Draws three concentric circles behind the gauge (showBelow=1) with radii radius+45, +20 and
	 * +10; a radius of 100 gives 145, 120 and 110. The outer two use opposing two-color gradients
	 * and the inner one is solid. For a 180-degree scale the arcs span −3 to 183 degrees,
	 * otherwise a full 0 to 360.
	 */
	private void writeGaugeAnnotations(ChartDefine define, int xPos, int yPos,
			int angle, int radius, TransformerHandler handler)
			throws SAXException {
		handler.startElement("", "", "annotations", new AttributesImpl());
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "xPos", "", Integer.toString(xPos));
		attrs.addAttribute("", "", "yPos", "", Integer.toString(yPos));
		attrs.addAttribute("", "", "showBelow", "", "1");

		handler.startElement("", "", "annotationGroup", attrs);

		attrs = new AttributesImpl();
		attrs.addAttribute("", "", "type", "", "circle");
		attrs.addAttribute("", "", "xPos", "", "0");
		attrs.addAttribute("", "", "yPos", "", "0");
		attrs.addAttribute("", "", "startAngle", "", angle == 180 ? "-3" : "0");
		attrs.addAttribute("", "", "endAngle", "", angle == 180 ? "183" : "360");
		attrs.addAttribute("", "", "radius", "", Integer.toString(radius + 45));
		attrs.addAttribute("", "", "fillColor", "", "CCCCCC,111111");
		attrs.addAttribute("", "", "fillPattern", "", "linear");
		attrs.addAttribute("", "", "fillAlpha", "", "100,100");
		attrs.addAttribute("", "", "fillRatio", "", "50,50");
		attrs.addAttribute("", "", "fillAngle", "", "-45");
		handler.startElement("", "", "annotation", attrs);
		handler.endElement("", "", "annotation");

		attrs = new AttributesImpl();
		attrs.addAttribute("", "", "type", "", "circle");
		attrs.addAttribute("", "", "xPos", "", "0");
		attrs.addAttribute("", "", "yPos", "", "0");
		attrs.addAttribute("", "", "startAngle", "", angle == 180 ? "-3" : "0");
		attrs.addAttribute("", "", "endAngle", "", angle == 180 ? "183" : "360");
		attrs.addAttribute("", "", "radius", "", Integer.toString(radius + 20));
		attrs.addAttribute("", "", "fillColor", "", "111111,cccccc");
		attrs.addAttribute("", "", "fillPattern", "", "linear");
		attrs.addAttribute("", "", "fillAlpha", "", "100,100");
		attrs.addAttribute("", "", "fillRatio", "", "50,50");
		attrs.addAttribute("", "", "fillAngle", "", "-45");
		handler.startElement("", "", "annotation", attrs);
		handler.endElement("", "", "annotation");

		attrs = new AttributesImpl();
		attrs.addAttribute("", "", "type", "", "circle");
		attrs.addAttribute("", "", "xPos", "", "0");
		attrs.addAttribute("", "", "yPos", "", "0");
		attrs.addAttribute("", "", "startAngle", "", angle == 180 ? "-3" : "0");
		attrs.addAttribute("", "", "endAngle", "", angle == 180 ? "183" : "360");
		attrs.addAttribute("", "", "radius", "", Integer.toString(radius + 10));
		attrs.addAttribute("", "", "color", "", "666666");
		handler.startElement("", "", "annotation", attrs);
		handler.endElement("", "", "annotation");

		handler.endElement("", "", "annotationGroup");

		handler.endElement("", "", "annotations");
	}
	
	/**
	 * Builds the map XML by string concatenation instead of the SAX handler. The grid rows become
	 * one record per row and measure. Each record is matched to an area whose refId equals the
	 * row's area value, and one entity per matched area is written. A color range and the
	 * image-save attributes are added.
	 */
	public void writeMapXML(Chart chart, List<ReportField> fields,GridData data, OutputStream out) throws IOException {
		List<MapChartData> mapGridData = transGridDataToMapChartData(chart,fields, data);
		Map<String, List<MapChartData>> catalogs = new Hashtable<String, List<MapChartData>>();
		ChartDefine define = chart.getDefine();
		MapChartDefine mapChartDefine = define.getMapSetting();
		// An empty current id is replaced by the map's own id. This changes the shared chart
		// definition, not just this request.
		if("".equals(mapChartDefine.getCurrentId()))
			mapChartDefine.setCurrentId(mapChartDefine.getId());
		// The candidate areas are the children of the current map id, plus the extra children of
		// that area when it loads.
		List<MapArea> areas = GaltaNorDAOFactory.getMapAreaDAO().getChildMapAreas(mapChartDefine.getCurrentId());
		MapArea area = GaltaNorDAOFactory.getMapAreaDAO().load(mapChartDefine.getCurrentId());
		List<MapArea> ecareas = null;
		if(area != null){
			ecareas = area.getExChildAreas();
		}
		if(ecareas != null)
			areas.addAll(ecareas);
		for (MapChartData mapData : mapGridData) {
			String areaID = mapData.getMapInnerId();
			// getMapAreaIDByRefID returns the "" literal when no area matches, and the next
			// condition skips such records. The inner if/else is the whole body of that condition.
			String mapID = getMapAreaIDByRefID(areas, areaID)  ;
			List<MapChartData> ls = catalogs.get(mapID);
			if(areas!=null&&mapID!="")
			if(ls==null)
			{
				ls = new ArrayList<MapChartData>();
				ls.add(mapData);
				catalogs.put(mapID, ls);
			}
			else
			{
				ls.add(mapData);
			}
		}
		// Only the extra color range whose id equals the map's colorRange setting is used. Its
		// define string holds ';'-separated entries of min,max,label,color; entries without
		// exactly four parts are dropped. For example, 0,100,Low,FF0000;100,200,High,00FF00 gives
		// two color elements.
		String colorRangeXml = "<colorRange>";
		for (MapChartSettingExtColorRange extColorRange : mapChartDefine.getExtColorRanges()) {
			if(mapChartDefine.getColorRange().equals(extColorRange.getId())){
				String strDefine = extColorRange.getDefine();
				String[] colors = strDefine.split(";");
				for (int i = 0; i < colors.length; i++) {
					String temp = colors[i];
					String[] parts = temp.split(",");
					if(parts.length == 4)
						colorRangeXml += "<color minValue='" + escapeXml(parts[0])+ "' maxValue='" +escapeXml(parts[1])+ "' displayValue='"+escapeXml(parts[2])+"' color='"+escapeXml(parts[3])+"' />";
				}
			}
		}
		colorRangeXml+="</colorRange>";
		String dataXml = "<data>";
		// Hashtable key order is unspecified, so entity order can change between calls. The
		// entity's value attribute comes from the measure whose id equals the colorRange setting;
		// if an area has several such records, the last one wins.
		for (String mapID : catalogs.keySet()) {
			List<MapChartData>ls = catalogs.get(mapID);
			String msrXml = "";
			String value = "";
			String toolTip = " toolText='";
			for (MapChartData mcd : ls) {
				msrXml += "<msr id='" + escapeXml(mcd.getMsrId()) + "' value='"+escapeXml(String.valueOf(mcd.getMsrValue()))+"' />";
				// The tooltip lists name:displayValue for each measure, each followed by a newline
				// character.
				toolTip += escapeXml(mcd.getMsrName())+":" + escapeXml(mcd.getMsrDisplayValue()) + "\n";
				if(mcd.getMsrId().equals(mapChartDefine.getColorRange())){
					value = "value='" + escapeXml(mcd.getMsrValue().toString()) + "' ";
				}
			}
			toolTip += "' ";
			String jsLink = "";
			// Both links pass the chart id and the area id as JavaScript string arguments. The
			// quotes are written as &quot; entities because the attribute itself is single-quoted.
			jsLink = "link='javascript:doMapAreaClick(&quot;"+chart.getId()+"&quot;,&quot;"+ escapeJsString(mapID)+"&quot;)' ";
			String rollOverLink = "rollOverLink='javascript:doDrillDetailNotDown(&quot;"+chart.getId()+"&quot;,&quot;"+ escapeJsString(mapID)+"&quot;)' ";
			dataXml += "<entity  id='" + escapeXml(mapID) +  "' "+toolTip+jsLink+rollOverLink+value+">" ;
			dataXml += msrXml;
			dataXml +="</entity>";
		}
		dataXml +="</data>";
		// Passing null attrs makes setImageSaveInfo return the attributes as text rather than
		// adding them.
		String xml = "<map showBevel='0' useHoverColor='1' baseFontSize='13' fillAlpha='70' useRollOverLink='1' canvasBorderColor='FFFFFF' borderColor='FFFFFF'  "  +
					" showLegend='1' legendPosition='RIGHT' legendBorderAlpha='0' legendAllowDrag='1' legendShadow='0' connectorColor='000000' toolTipBgColor='DEEBED' hoverColor='DEEBED' "
					+ setImageSaveInfo(chart, null) +" >";
		xml += colorRangeXml;
		xml += dataXml;
		xml +="</map>";
		// Written without an XML declaration, in UTF-8 or UTF-16 by the same useUTF8 test as the
		// other writers.
		out.write(xml.getBytes(GaltaNorModule.getInstance().getStateModule().getRequest()
				.getParameter("useUTF8") != null ? "UTF-8" : "UTF-16"));
		out.flush();
		
	}		
	
	/**
	 * Exact id match by linear scan; a null id throws NullPointerException.
	 */
	private boolean isExistAreas(List<MapArea> areas, String id) {
		for (MapArea area : areas) {
			if(id.equals(area.getId()))
				return true; 
		}
		return false;
	}
	/**
	 * Returns the id of the first area whose refId equals the given value, or "" when none does.
	 * The caller relies on that empty literal to skip unmatched records.
	 */
	private String getMapAreaIDByRefID(List<MapArea> areas, String id) {
		for (MapArea area : areas) {
			if(id.equals(area.getRefId()))
				return area.getId(); 
		}
		return "";
	}
	/**
	 * The area column is the header matched by the last matching X series. Measure columns are
	 * added one per matched Y series, in Y order. The result has rows × measures records, so 3
	 * rows and 2 measures give 6. With no X match the index stays −1 and row.get(-1) throws.
	 */
	private List<MapChartData> transGridDataToMapChartData(Chart chart, List<ReportField> fields,GridData data) {
		ChartDefine define = chart.getDefine();
		List<Integer> msrFieldInds = new ArrayList<Integer>();
		int aFieldInd = -1;
		for (ChartSeriesDefine xAxis : define.getXAxis()) {
			String xId = xAxis.getId();
			for (int i = 0; i < data.getHeaders().size(); i++) {
				if (xId.equals(data.getHeaders().get(i).getId())) {
					aFieldInd = i;
					break;
				}
			}
		}
		for (ChartSeriesDefine yAxis : define.getYAxis()) {
			String yId = yAxis.getId();
			for (int i = 0; i < data.getHeaders().size(); i++) {
				if (yId.equals(data.getHeaders().get(i).getId())) {
					msrFieldInds.add(new Integer(i));
					break;
				}
			}
		}
		List<MapChartData> mapChartDatas =new ArrayList<MapChartData>();
		for (List<CellData> row : data.getData()) {
			for(Integer ind : msrFieldInds){
				MapChartData mcData = new MapChartData();
				CellData cell = row.get(aFieldInd);
				mcData.setMapInnerId(StringUtil.nullToEmpty(getCellDataValue(cell)));
				mcData.setMsrId(data.getHeaders().get(ind).getId());
				mcData.setMsrName(data.getHeaders().get(ind).getAlias());
				mcData.setMsrValue(StringUtil.nullToEmpty(getCellDataValue(row.get(ind))));
				mcData.setMsrDisplayValue(row.get(ind).getDisplayValue());
				DataFormat format = null;
				// A field without its own format gets a per-type default name; other types leave
				// it null and no lookup is done. A failed load is ignored, and the record then
				// gets no prefix or suffix.
				String dataFormate = fields.get(ind).getDataFormat();
				DataFormatDAO dataFormateDAO = GaltaNorDAOFactory.getDataFormatDAO();
				if (StringUtil.isNullOrEmpty(dataFormate)) {
					ValueType valueType = fields.get(ind).getDataType();
					switch (valueType) {
						case INTEGER: {
							dataFormate = "<整型-默认值>";
							break;
						}
						case DOUBLE: {
							dataFormate = "<浮点型-默认值>";
							break;
						}
						case STRING: {
							dataFormate = "<字符串-默认值>";
							break;
						}
						case DATE: {
							dataFormate = "<日期-默认值>";
							break;
						}
						case TIME: {
							dataFormate = "<时间-默认值>";
							break;
						}
						case DATETIME: {
							dataFormate = "<日期时间-默认值>";
							break;
						}
					}
				}
				if (!StringUtil.isNullOrEmpty(dataFormate)) {
					try {
						format = dataFormateDAO.load(dataFormate);
					} catch (Exception e) {
						// ignore
					}
				}
				if(format!=null)
				{
					mcData.setShowPostfix(StringUtil.nullToEmpty(format.getSuffix()));
					mcData.setShowPrefix(StringUtil.nullToEmpty(format.getPrefix()));
				}
				mapChartDatas.add(mcData);
			}
		}
		return mapChartDatas;
	}	
	
	
	/**
	 * Writes one categories block from the X columns, then one dataset per Y series found. Series
	 * of type DYRight become lines on the secondary axis; all others become columns. The Y-axis
	 * range and number formats are computed from the data first, because all chart attributes must
	 * be set before the chart element starts.
	 */
	public void writeMultiSeriesXML(Chart chart, List<ReportField> fields,
			GridData data, OutputStream out) throws IOException {
		final String encoding; // manual xml use
		if (GaltaNorModule.getInstance().getStateModule().getRequest()
				.getParameter("useUTF8") != null) {
			encoding = "UTF-8";
		} else {
			encoding = "UTF-16";
		}
		TransformerHandler handler = XmlUtility.newTransformerHandler(out,
				encoding);
		try {
			handler.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			ChartDefine define = chart.getDefine();
			attrs.addAttribute("", "", "caption", "", define.getTitle());
			attrs.addAttribute("", "", "showValues", "", define
					.isShowValues() ? "1" : "0");
			attrs.addAttribute("", "", "formatNumber", "", "1");
			attrs.addAttribute("", "", "baseFontSize", "", "12");

			attrs.addAttribute("", "", "bgColor", "", "FFFFFF");
			attrs.addAttribute("", "", "bgAlpha", "", "0");
			attrs.addAttribute("", "", "showBorder", "", "0");

			attrs.addAttribute("", "", "toolTipSepChar", "", "\n");

			setImageSaveInfo(chart, attrs);

			// Falls back to 600 when the width does not parse.
			int width = 600;
			try {
				width = Integer.parseInt(define.getWidth());
			} catch (NumberFormatException ex) {
				// ignore
			}

			// Aims for a label about every 30 pixels. For example, 90 rows at width 600 give 90 /
			// 20 = 4, so every fourth label is shown; a result below 1 is raised to 1. A width
			// under 30 makes the divisor zero and throws ArithmeticException.
			int labelStep = data.getRowsCount() / (width / 30);
			labelStep = Math.max(labelStep, 1);
			attrs.addAttribute("", "", "labelStep", "", Integer
					.toString(labelStep));
			DataFormat lFormat = null, rFormat = null;// 左y轴和右y轴格式化
			boolean lFormated = false, rFormated = false;
			// Both bounds start at 0, so the computed range always includes zero.
			double maxValue = 0, minValue = 0;
			// Any exception in this scan drops both number formats, but it keeps the minimum and
			// maximum gathered so far.
			try {
				
				for (ChartSeriesDefine yAxis : define.getYAxis()) {
					
					String yId = yAxis.getId();
					int index = -1;
					for (int i = 0; i < data.getHeaders().size(); i++) {
						if (yId.equals(data.getHeaders().get(i).getId())) {
							index = i;
							break;
						}
					}
					if (index >= 0) {
						// Values that do not parse are skipped, including the empty string
						// returned for null cells.
						for (List<CellData> row : data.getData()) {
							CellData cell = row.get(index);
							String yAxisValue = getCellDataValue(cell);
							double yValue = Double.NaN;
							try {
								yValue = Double.parseDouble(yAxisValue);
							} catch (Exception e) {
								continue;
							}
							if (!Double.isNaN(yValue)) {
								if (yValue > maxValue) {
									maxValue = yValue;
								}
								if (yValue < minValue) {
									minValue = yValue;
								}
							}
						}
						// Because && binds tighter than ||, this reads !lFormated || (DYRight &&
						// !rFormated). The first series that loads a format fills the format for
						// its own axis. While no left format exists, every series, DYRight
						// included, is looked up again.
						if (chart.getDefine().isShowGridFormat()
								&& (!lFormated || yAxis.getType().equals(
										"DYRight")
										&& !rFormated)) {
							String dataFormate = fields.get(index)
									.getDataFormat();
							DataFormatDAO dataFormateDAO = GaltaNorDAOFactory
									.getDataFormatDAO();
							if (StringUtil.isNullOrEmpty(dataFormate)) {
								ValueType valueType = fields.get(index)
										.getDataType();
								switch (valueType) {
								case INTEGER: {
									dataFormate = "<整型-默认值>";
									break;
								}
								case DOUBLE: {
									dataFormate = "<浮点型-默认值>";
									break;
								}
								case STRING: {
									dataFormate = "<字符串-默认值>";
									break;
								}
								case DATE: {
									dataFormate = "<日期-默认值>";
									break;
								}
								case TIME: {
									dataFormate = "<时间-默认值>";
									break;
								}
								case DATETIME: {
									dataFormate = "<日期时间-默认值>";
									break;
								}
								}
							}
							// A field with no format and a type outside the cases above leaves
							// dataFormate null. The equals call then throws, and the outer catch
							// clears both formats.
							if (!dataFormate.equals("")) {
								try {
									DataFormat format = dataFormateDAO
											.load(dataFormate);
									if (format != null) {
										if (yAxis.getType().equals(
												"DYRight")) {
											rFormat = format;
											rFormated = true;
										} else {
											lFormat = format;
											lFormated = true;
										}
									}
								} catch (Exception e) {
									// ignore
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				lFormat = null;
				rFormat = null;
			}
			// The maximum is padded by 40% and rounded to tens above 10; the minimum is padded by
			// 40% and rounded up. For example, 73 gives round(102.2) = 102, then 100, and −7 gives
			// ceil(−9.8) = −9.
			double tmpMaxValue = Math.round(maxValue * 1.4);
			if (tmpMaxValue > 10) {
				tmpMaxValue = Math.round(tmpMaxValue/10)*10;
			}
			double tmpMinValue = minValue != 0 ? Math.ceil(minValue * 1.4) : minValue;

			// 设置缺省最大值最小值
			if (!define.isYCustomValueRangeEnabled()) {
				// When the data has no non-zero value, both padded bounds are zero and no limits
				// are written.
				if (tmpMaxValue != 0 || tmpMinValue != 0) {
					attrs.addAttribute("", "", "yAxisMaxValue", "",String.valueOf(tmpMaxValue));
					attrs.addAttribute("", "", "yAxisMinValue", "",String.valueOf(tmpMinValue));
				}
			} else {
				// Custom bounds are written as given; a blank side falls back to its computed
				// value, but only when that value is non-zero.
				String strMaxValue = define.getYCustomValueRangeMaxValue();
				if (!StringUtil.isNullOrEmpty(strMaxValue)) {
					attrs.addAttribute("", "", "yAxisMaxValue", "",strMaxValue);
				} else {
					if (tmpMaxValue != 0){
						attrs.addAttribute("", "", "yAxisMaxValue", "",String.valueOf(tmpMaxValue));
					}
				}
				String strMinValue = define.getYCustomValueRangeMinValue();
				if (!StringUtil.isNullOrEmpty(strMinValue)) {
					attrs.addAttribute("", "", "yAxisMinValue", "",strMinValue);
				} else {
					if (tmpMinValue != 0){
						attrs.addAttribute("", "", "yAxisMinValue", "",String.valueOf(tmpMinValue));
					}
				}
			}
			
			// The left format drives the primary axis. The scale value is 1 / scale (scale 1000
			// gives 0.001), or 1 when both bounds are zero. The suffix becomes the scale unit,
			// with a single space when empty, and numberSuffix is left empty.
			if (lFormat != null) {
				if (tmpMaxValue == 0 && tmpMinValue == 0) {
					attrs.addAttribute("", "", "numberScaleValue", "", "1");
				} else {
					attrs.addAttribute("", "", "numberScaleValue", "", String
							.valueOf(1.0 / lFormat.getScale()));
				}
				String suffix = StringUtil.nullToEmpty(lFormat.getSuffix());
				if (suffix.equals("")) {
					suffix = " ";
				}
				attrs
						.addAttribute("", "", "numberScaleUnit", "", suffix);
				attrs.addAttribute("", "", "yAxisValueDecimals", "", String
						.valueOf(lFormat.getDecimal()));
				attrs.addAttribute("", "", "decimals", "", String
						.valueOf(lFormat.getDecimal()));
				attrs.addAttribute("", "", "forceDecimals", "", "1");
				attrs.addAttribute("", "", "numberPrefix", "", StringUtil
						.nullToEmpty(lFormat.getPrefix()));
				attrs.addAttribute("", "", "numberSuffix", "", "");
				attrs.addAttribute("", "", "formatNumberScale", "", "1");
			} else {
				attrs.addAttribute("", "", "formatNumberScale", "", "0");
			}
			// The same settings with the s prefix go to the secondary axis, which the Line
			// datasets use through parentYAxis S.
			if (rFormat != null) {
				if (tmpMaxValue == 0 && tmpMinValue == 0) {
					attrs.addAttribute("", "", "sNumberScaleValue", "", "1");
				} else {
					attrs.addAttribute("", "", "sNumberScaleValue", "", String
							.valueOf(1.0 / rFormat.getScale()));
				}
				String suffix = StringUtil.nullToEmpty(rFormat.getSuffix());
				if (suffix.equals("")) {
					suffix = " ";
				}
				attrs.addAttribute("", "", "sNumberScaleUnit", "", suffix);
				attrs.addAttribute("", "", "sYAxisValueDecimals", "", String
						.valueOf(rFormat.getDecimal()));
				attrs.addAttribute("", "", "sDecimals", "", String
						.valueOf(rFormat.getDecimal()));
				attrs.addAttribute("", "", "sForceDecimals", "", "1");
				attrs.addAttribute("", "", "sNumberPrefix", "", StringUtil
						.nullToEmpty(rFormat.getPrefix()));
				attrs.addAttribute("", "", "sNumberSuffix", "", "");
				attrs.addAttribute("", "", "sFormatNumberScale", "", "1");
			} else {
				attrs.addAttribute("", "", "sFormatNumberScale", "", "0");
			}
			handler.startElement("", "", "chart", attrs);
			// One header index per X series that matches; series without a column are skipped. If
			// none match, the exception is raised after the chart element has started, which is
			// only in the memory buffer.
			List<Integer> xAxisIndex = new ArrayList<Integer>();
			for (ChartSeriesDefine series : define.getXAxis()) {
				for (int i = 0; i < data.getHeaders().size(); i++) {
					if (series.getId().equals(data.getHeaders().get(i).getId())) {
						xAxisIndex.add(new Integer(i));
						break;
					}
				}
			}

			if (xAxisIndex.size() == 0) {
				throw new IllegalArgumentException("分类(X)轴没有找到");
			}
			ArrayList<String> xAxisValueLst = new ArrayList<String>();
			ArrayList<String> xAxisDisValueLst = new ArrayList<String>();
			handler.startElement("", "", "categories", new AttributesImpl());
			// Each label joins the display values of the X columns with '_', for example
			// East_2020. The raw values are joined the same way and kept by row for the links.
			// setLength removes the final '_'; at least one X index exists, so the length is never
			// negative.
			for (List<CellData> row : data.getData()) {
				StringBuilder buffValue = new StringBuilder();
				StringBuilder buffDisValue = new StringBuilder();
				for (Integer index : xAxisIndex) {
					CellData cell = row.get(index);
					buffValue.append(getCellDataValue(cell)).append('_');
					if(cell!=null && cell.getDisplayValue()!=null){
						buffDisValue.append(cell.getDisplayValue()).append('_');
					}
					else {
						buffDisValue.append("").append('_');
					}
				}
				buffValue.setLength(buffValue.length() - 1);
				buffDisValue.setLength(buffDisValue.length() - 1);
				xAxisValueLst.add(buffValue.toString());
				xAxisDisValueLst.add(buffDisValue.toString());
	
				attrs = new AttributesImpl();
				attrs.addAttribute("", "", "label", "", buffDisValue.toString());
				handler.startElement("", "", "category", attrs);
				handler.endElement("", "", "category");
			}
			handler.endElement("", "", "categories");
			int yCount = 0;
			String xAxisValue = "";
			String xAxisDisplay = "";
			String yAxisValue = "";
			
			// The MIME encoder inserts line breaks every 76 output characters, so long category
			// values give multi-line link arguments.
			Base64.Encoder encoder = Base64.getMimeEncoder();
			for (ChartSeriesDefine yAxis : define.getYAxis()) {
				String yId = yAxis.getId();
				String yType = yAxis.getType();
				if (yType.equals("DYRight")) {
					yType = "Line";
				} else {
					yType = "Column";
				}
				int index = -1;
				for (int i = 0; i < data.getHeaders().size(); i++) {
					if (yId.equals(data.getHeaders().get(i).getId())) {
						index = i;
						break;
					}
				}

				if (index >= 0) {
					yCount++;
					attrs = new AttributesImpl();
					attrs.addAttribute("", "", "seriesName", "", yAxis
							.getAlias());
					attrs.addAttribute("", "", "renderAs", "", yType);
					if ("Line".equals(yType)) {
						attrs.addAttribute("", "", "parentYAxis", "", "S");
					}
					handler.startElement("", "", "dataset", attrs);
					// xCount follows the row order, so each set's link pairs with the category
					// built from the same row.
					int xCount = -1;
					for (List<CellData> row : data.getData()) {
						attrs = new AttributesImpl();
						CellData cell = row.get(index);
						xCount++;
						xAxisValue = encoder.encodeToString( xAxisValueLst.get(xCount).getBytes(this.responseEncoding));
						xAxisDisplay = encoder.encodeToString( xAxisDisValueLst.get(xCount).getBytes(this.responseEncoding));
						yAxisValue = getCellDataValue(cell);						
						attrs.addAttribute("", "", "value", "", yAxisValue);

						if (define.getClickEvent()) {
							// '+' from Base64 and from the Y value is replaced with %2B.
							// escapeJsString keeps '+', so the Y value is escaped first and then
							// replaced.
							xAxisValue = StringUtil.replace(xAxisValue, "+", "%2B");
							xAxisDisplay = StringUtil.replace(xAxisDisplay, "+", "%2B");
							yAxisValue = StringUtil.replace(escapeJsString(yAxisValue), "+", "%2B");
							attrs.addAttribute("", "", "link", "",	"javaScript:doChartSeriesClick('"
											+ chart.getId() + "','" + xAxisValue+
											"','" + xAxisDisplay + "','" + yAxisValue + "');");
						}
						
						handler.startElement("", "", "set", attrs);
						handler.endElement("", "", "set");
					}
					handler.endElement("", "", "dataset");
				}
			}
			// yCount counts only series whose column was found; zero found is an error.
			if (yCount == 0) {
				throw new IllegalArgumentException("数值(Y)轴没有找到");
			}
			handler.endElement("", "", "chart");
			handler.endDocument();
			out.flush();
		} catch (SAXException ex) {
			throw new BOFException(GaltaNorErrorCode.XML_ERROR, ex);
		}
	}

	/**
	 * Writes one set per row, labelled by the '_'-joined X display values. Only one value column
	 * is used: the last Y series that matches a header. Click links use the same Base64 and %2B
	 * encoding as the multi-series writer, computed per row.
	 */
	private void writePie3D(Chart chart, GridData data, OutputStream out)
			throws IOException {
		final String encoding; // manual xml use
		if (GaltaNorModule.getInstance().getStateModule().getRequest()
				.getParameter("useUTF8") != null) {
			encoding = "UTF-8";
		} else {
			encoding = "UTF-16";
		}
		TransformerHandler handler = XmlUtility.newTransformerHandler(out,
				encoding);
		try {
			handler.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			ChartDefine define = chart.getDefine();
			attrs.addAttribute("", "", "caption", "", define.getTitle());
			attrs.addAttribute("", "", "showValues", "", "1");
			attrs.addAttribute("", "", "showPercentValues", "", "1");
			attrs.addAttribute("", "", "showPercentInToolTip", "", "0");
			attrs.addAttribute("", "", "formatNumberScale", "", "0");
			attrs.addAttribute("", "", "baseFontSize", "", "12");
			attrs.addAttribute("", "", "bgColor", "", "FFFFFF");
			attrs.addAttribute("", "", "bgAlpha", "", "0");
			attrs.addAttribute("", "", "showBorder", "", "0");
			setImageSaveInfo(chart, attrs);
			handler.startElement("", "", "chart", attrs);
			List<Integer> xAxisIndex = new ArrayList<Integer>();
			for (ChartSeriesDefine series : define.getXAxis()) {
				for (int i = 0; i < data.getHeaders().size(); i++) {
					if (series.getId().equals(data.getHeaders().get(i).getId())) {
						xAxisIndex.add(new Integer(i));
						break;
					}
				}
			}

			if (xAxisIndex.size() == 0) {
				throw new IllegalArgumentException("分类(X)轴没有找到");
			}

			// 不支持多数值
			int yIndex = -1;
			for (ChartSeriesDefine yAxis : define.getYAxis()) {
				String yId = yAxis.getId();
				for (int i = 0; i < data.getHeaders().size(); i++) {
					if (yId.equals(data.getHeaders().get(i).getId())) {
						yIndex = i;
						break;
					}
				}
			}
			if (yIndex < 0) {
				throw new IllegalArgumentException("数值(Y)轴没有找到");
			}
			String xAxisValue = "";
			String xAxisDisplay = "";
			String yAxisValue = "";
			Base64.Encoder encoder = Base64.getMimeEncoder();
			for (List<CellData> row : data.getData()) {
				StringBuilder buffValue = new StringBuilder();
				StringBuilder buffDisValue = new StringBuilder();
				for (Integer index : xAxisIndex) {
					CellData cell = row.get(index);
					buffValue.append(getCellDataValue(cell)).append('_');
					if(cell!=null && cell.getDisplayValue()!=null){
						buffDisValue.append(cell.getDisplayValue()).append('_');
					}
					else {
						buffDisValue.append("").append('_');
					}
					
				}
				buffValue.setLength(buffValue.length() - 1);
				buffDisValue.setLength(buffDisValue.length() - 1);

				attrs = new AttributesImpl();
				attrs.addAttribute("", "", "label", "", buffDisValue.toString());

				CellData cell = row.get(yIndex);
				yAxisValue = getCellDataValue(cell);

				xAxisValue = encoder.encodeToString(buffValue.toString().getBytes(this.responseEncoding));
				xAxisDisplay = encoder.encodeToString(buffDisValue.toString().getBytes(this.responseEncoding));
				
				
				attrs.addAttribute("", "", "value", "", yAxisValue);

				if (define.getClickEvent()) {
					xAxisValue = StringUtil.replace(xAxisValue, "+", "%2B");
					xAxisDisplay = StringUtil.replace(xAxisDisplay, "+", "%2B");
					yAxisValue = StringUtil.replace(escapeJsString(yAxisValue), "+", "%2B");
					attrs.addAttribute("", "", "link", "", "javaScript:doChartSeriesClick('"
									+ chart.getId() + "','" + xAxisValue+ 
									"','" + xAxisDisplay + "','" + yAxisValue + "');");
				}
				handler.startElement("", "", "set", attrs);
				handler.endElement("", "", "set");
			}
			handler.endElement("", "", "chart");
			handler.endDocument();
			out.flush();
		} catch (SAXException ex) {
			throw new BOFException(GaltaNorErrorCode.XML_ERROR, ex);
		}
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ','
					|| c == '-' || c == '_' || c == '+') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * & is replaced first so the entities added afterwards are not escaped again. For example, a<b
	 * becomes a&lt;b, while the text &lt; becomes &amp;lt;.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * A null cell or type gives "". INTEGER and DOUBLE use Java's toString, so 5.0 stays 5.0;
	 * STRING returns the raw value, and every other type falls back to the display value.
	 */
	private String getCellDataValue(CellData cell) {
		String tmpValue = "";
		if(cell==null || cell.getType()==null)
			return tmpValue;
		switch (cell.getType()) {
		case INTEGER:
			tmpValue = Integer.toString(cell.getIntValue());
			break;
		case DOUBLE:
			tmpValue = Double.toString(cell.getDoubleValue());
			break;
		case STRING:
			tmpValue = cell.getStringValue();
			break;
		default:
			tmpValue = cell.getDisplayValue();
			break;
		}
		return tmpValue;
	}

	/**
	 * Has two modes. It adds to attrs when given one, and it returns attribute text for the
	 * string-built map XML. It returns "" when the chart does not need image-save info.
	 */
	private String setImageSaveInfo(Chart chart, AttributesImpl attrs){
		if(!chart.getDefine().isNeedImageSaveURLInfo()){
			return "";
		}
		final HttpServletRequest request = GaltaNorModule.getInstance().getStateModule().getRequest();
		String isFlash = request.getParameter("isFlash");
		if(null != isFlash && isFlash.equals("FLASH")){
			String qName = "imageSaveURL";
			JSONObject jsonObject = new JSONObject();
			if(request != null){
				String clientId = request.getParameter("clientId");
				String chartId = request.getParameter("chartId");
				String flashId = request.getParameter("flashId");
				jsonObject.put("clientId", clientId);
				jsonObject.put("chartId", chartId);
				jsonObject.put("flashId", flashId);	
			}
			// Double quotes become \' so the JSON fits in a single-quoted attribute. For example,
			// {"clientId":"c1"} becomes {\'clientId\':\'c1\'}.
			String value = jsonObject.toString().replaceAll("\"", "\\\\'");
			if(attrs!=null){
				attrs.addAttribute("", "", qName, "", value);	
			}
			return " imageSaveURL='" + escapeXml(value) +"' ";
		}
		// Without the FLASH mode the export attributes come from FusionChartUtil, given the same
		// attrs.
		return FusionChartUtil.getExportInfo(attrs);
	}

}
