/*
 * Holds one chart's settings and converts them to and from a <chart> DOM element. The settings are
 * the title, display flags, size, click flag, the Y custom range, the X and Y series lists and the
 * map settings. The Element constructor reads the attributes and the xAxis, yAxis and mapSetting
 * descendants. saveToXml builds a fresh <chart> under a parent and keeps it in chartElement, which
 * toChartElement returns so a caller such as Chart.setDefine can remove it later. getChartFile
 * picks a chart file name from the Y series types alone.
 */
package com.galtanor.report;

import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Encapsulate chart configuration
 *
 */
public class ChartDefine {
	/**
	 * These names are shared by the constructor and saveToXml, so renaming one changes both what
	 * is read and what is written; stored documents keep the old names.
	 */
	private static final String EL_CHART = "chart";
	private static final String EL_XAXIS = "xAxis";
	private static final String EL_X = "x";
	private static final String EL_Y = "y";
	private static final String EL_YAXIS = "yAxis";
	private static final String EL_MAPSETTING = "mapSetting";
	private static final String ATTR_TITLE = "title";
	private static final String ATTR_SHOWVALUES = "showValues";
	private static final String ATTR_SHOWGRIDDATA = "showGridData";
	private static final String ATTR_SHOWGRIDFORMAT = "showGridFormat";
	private static final String ATTR_SHOWSUBTOTAL = "showSubTotal";
	private static final String ATTR_ID = "id";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_WIDTH = "width";
	private static final String ATTR_HEIGHT = "height";
	private static final String ATTR_CLICKEVENT = "clickEvent";
	private static final String ATTR_YCUSTOMVALUERANGE_ENABLED="yCustomVlaueRangeEnabled";
	private static final String ATTR_YCUSTOMVALUERANGE_MINVALUE="yCustomVlaueMinValue";
	private static final String ATTR_YCUSTOMVALUERANGE_MAXVALUE="yCustomVlaueRangeMaxValue";

	/**
	 * Both lists start empty, so saving a new ChartDefine writes empty axis elements; the getters
	 * return the live lists and the setters replace the reference.
	 */
	private List<ChartSeriesDefine> xAxis = new ArrayList<ChartSeriesDefine>();
	private List<ChartSeriesDefine> yAxis = new ArrayList<ChartSeriesDefine>();
	private String title;
	private boolean showValues;
	private boolean showGridData;
	private boolean showGridFormat;
	private boolean showSubTotal;
	/**
	 * Points at the element last loaded or written; it is null for a no-argument instance until
	 * saveToXml runs.
	 */
	private Element chartElement;
	private String width;
	private String height;
	private boolean clickEvent;
	private boolean yCustomValueRangeEnabled;
	private String yCustomValueRangeMinValue;
	private String yCustomValueRangeMaxValue;
	/**
	 * Defaults to an empty MapChartDefine; saveToXml writes its contents only while this is
	 * non-null.
	 */
	private MapChartDefine mapSetting = new MapChartDefine();
	/**
	 * Defaults to true and is neither read by the constructor nor written by saveToXml, so it does
	 * not survive a save and reload.
	 */
	private boolean needImageSaveURLInfo = true;


	public MapChartDefine getMapSetting() {
		return mapSetting;
	}

	public void setMapSetting(MapChartDefine mapSetting) {
		this.mapSetting = mapSetting;
	}


	/**
	 * Constructor; create a new empty ChartDefine
	 */
	public ChartDefine() {
	}

	/**
	 * Load ChartDefine from a <chart> node
	 * @param node
	 */
	public ChartDefine(Element node) {
		// Under DOM rules a missing attribute reads as an empty string, so title, width, height
		// and the range values become "" rather than null. Boolean.valueOf gives true only for
		// "true" in any letter case, so absent flags load as false.
		title = node.getAttribute(ATTR_TITLE);
		showValues = Boolean.valueOf(node.getAttribute(ATTR_SHOWVALUES));
		yCustomValueRangeMinValue=node.getAttribute(ChartDefine.ATTR_YCUSTOMVALUERANGE_MINVALUE);
		yCustomValueRangeMaxValue=node.getAttribute(ChartDefine.ATTR_YCUSTOMVALUERANGE_MAXVALUE);
		yCustomValueRangeEnabled=Boolean.valueOf(node.getAttribute(ChartDefine.ATTR_YCUSTOMVALUERANGE_ENABLED));
		width=node.getAttribute(ATTR_WIDTH);
		height=node.getAttribute(ATTR_HEIGHT);
		clickEvent=Boolean.valueOf(node.getAttribute(ATTR_CLICKEVENT));
		showGridData = Boolean.valueOf(node.getAttribute(ATTR_SHOWGRIDDATA));
		// showGridFormat is the only flag that defaults to true when its attribute is absent; an
		// explicit "false" is still parsed normally.
		if("".equals(node.getAttribute(ATTR_SHOWGRIDFORMAT)))
			showGridFormat=true;
		else
			showGridFormat = Boolean.valueOf(node.getAttribute(ATTR_SHOWGRIDFORMAT));
		showSubTotal=Boolean.valueOf(node.getAttribute(ATTR_SHOWSUBTOTAL));

		// Keeping the loaded node lets toChartElement return it, so the element can be removed
		// from its parent before a replacement is saved.
		this.chartElement = node;

		// getElementsByTagName searches all descendants and the first match is used. The node must
		// contain an <xAxis>, otherwise item(0) is null and the next call throws
		// NullPointerException.
		NodeList nodeList = node.getElementsByTagName(EL_XAXIS);
		Element xEl = (Element) nodeList.item(0);
		nodeList = xEl.getElementsByTagName(EL_X);
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Each <x> is read through the series element constructor, which takes id, alias, type
			// and, when present, setting.
			xAxis.add(new ChartSeriesDefine((Element) nodeList.item(i)));
		}

		// The same precondition applies here: without a <yAxis> descendant this line yields null
		// and the following call throws.
		Element yEl = (Element) node.getElementsByTagName(EL_YAXIS).item(0);
		nodeList = yEl.getElementsByTagName(EL_Y);
		for (int i = 0; i < nodeList.getLength(); i++) {
			yAxis.add(new ChartSeriesDefine((Element) nodeList.item(i)));
		}

		// mapSetting is optional; when it is absent a default MapChartDefine replaces the one made
		// at field initialisation.
		Element mapSettingEl=(Element)node.getElementsByTagName(EL_MAPSETTING).item(0);

		if(mapSettingEl!=null){
			mapSetting=new MapChartDefine(mapSettingEl);
		}else{
			mapSetting=new MapChartDefine();
		}

		System.out.print(XmlUtility.getTextContent(node));
	}

	/**
	 * Get Chart title
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set Chart title
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get X-axis configuration
	 * @return
	 */
	public List<ChartSeriesDefine> getXAxis() {
		return xAxis;
	}

	/**
	 * Set X-axis configuration
	 * @param axis
	 */
	public void setXAxis(List<ChartSeriesDefine> axis) {
		this.xAxis = axis;
	}

	/**
	 * Whether to show value on chart
	 * @return
	 */
	public boolean isShowValues() {
		return showValues;
	}

	/**
	 * Set whether to show value on chart
	 * @param showValues
	 */
	public void setShowValues(boolean showValues) {
		this.showValues = showValues;
	}

	public boolean isShowGridData() {
		return showGridData;
	}

	public void setShowGridData(boolean showGridData) {
		this.showGridData = showGridData;
	}

	public boolean isShowGridFormat() {
		return showGridFormat;
	}

	public void setShowGridFormat(boolean showGridFormat) {
		this.showGridFormat = showGridFormat;
	}

	public boolean isShowSubTotal() {
		return showSubTotal;
	}

	public void setShowSubTotal(boolean showSubTotal) {
		this.showSubTotal = showSubTotal;
	}

	/**
	 * Get Y-axis configuration
	 * @return
	 */
	public List<ChartSeriesDefine> getYAxis() {
		return yAxis;
	}

	/**
	 * Set Y-axis configuration
	 * @param axis
	 */
	public void setYAxis(List<ChartSeriesDefine> axis) {
		this.yAxis = axis;
	}

	/** save this <chart> node to xml */
	void saveToXml(Element parent) {
		// Each call creates and appends a new element, so calling this twice on the same parent
		// leaves two <chart> children unless the old one is removed first.
		Document doc = parent.getOwnerDocument();
		chartElement = doc.createElement(EL_CHART);

		chartElement.setAttribute(ATTR_TITLE, title);
		chartElement.setAttribute(ATTR_SHOWVALUES, Boolean.toString(showValues));
		chartElement.setAttribute(ATTR_SHOWGRIDDATA, Boolean.toString(showGridData));
		chartElement.setAttribute(ATTR_SHOWGRIDFORMAT, Boolean.toString(showGridFormat));
		chartElement.setAttribute(ATTR_SHOWSUBTOTAL,Boolean.toString(showSubTotal));

		chartElement.setAttribute(ATTR_WIDTH,width);
		chartElement.setAttribute(ATTR_HEIGHT,height);
		chartElement.setAttribute(ATTR_CLICKEVENT,Boolean.toString(clickEvent));

		chartElement.setAttribute(ATTR_YCUSTOMVALUERANGE_ENABLED,Boolean.toString(yCustomValueRangeEnabled));
		chartElement.setAttribute(ATTR_YCUSTOMVALUERANGE_MINVALUE,yCustomValueRangeMinValue);
		chartElement.setAttribute(ATTR_YCUSTOMVALUERANGE_MAXVALUE,yCustomValueRangeMaxValue);

		parent.appendChild(chartElement);

		// X entries are written here with only id and alias, unlike Y entries, which go through
		// ChartSeriesDefine.saveToXml. An X series whose type is "Line" therefore reloads with
		// type "".
		Element xAxisEl = doc.createElement(EL_XAXIS);
		chartElement.appendChild(xAxisEl);

		for (ChartSeriesDefine series : xAxis) {
			Element xEl = doc.createElement(EL_X);
			xEl.setAttribute(ATTR_ID, series.getId());
			xEl.setAttribute(ATTR_ALIAS, series.getAlias());
			xAxisEl.appendChild(xEl);
		}

		Element yAxisEl = doc.createElement(EL_YAXIS);
		chartElement.appendChild(yAxisEl);

		for (ChartSeriesDefine series : yAxis) {
			series.saveToXml(yAxisEl);
		}

		// The mapSetting element is appended even when mapSetting is null, so a later load finds
		// it and builds a MapChartDefine from an empty element.
		Element mapsettingEl=doc.createElement(EL_MAPSETTING);
		chartElement.appendChild(mapsettingEl);
		if(mapSetting!=null)
		mapSetting.saveToXml(mapsettingEl);
	}

	/**  get this <chart> node. */
	Element toChartElement() {
		// Returns null until this object has been loaded from a node or saved.
		return chartElement;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}


	public boolean getClickEvent() {
		return clickEvent;
	}

	public void setClickEvent(boolean clickEvent) {
		this.clickEvent = clickEvent;
	}


	public boolean isYCustomValueRangeEnabled() {
		return yCustomValueRangeEnabled;
	}

	public void setYCustomValueRangeEnabled(boolean customValueRangeEnabled) {
		yCustomValueRangeEnabled = customValueRangeEnabled;
	}

	public String getYCustomValueRangeMinValue() {
		return yCustomValueRangeMinValue;
	}

	public void setYCustomValueRangeMinValue(String customValueRangeMinValue) {
		yCustomValueRangeMinValue = customValueRangeMinValue;
	}

	public String getYCustomValueRangeMaxValue() {
		return yCustomValueRangeMaxValue;
	}

	public void setYCustomValueRangeMaxValue(String customValueRangeMaxValue) {
		yCustomValueRangeMaxValue = customValueRangeMaxValue;
	}

	/** Does nothing; the chart file is derived from the Y-axis series types. */
	public void setChartFile(String chartFile){
	}

	/**
	 * Scans every Y series to set flags, then returns by priority: stacked, pie, dual Y, all
	 * lines, gauge, else the combined column/line file. For example, ["Line","StackColumn"] gives
	 * "StackedColumn3D.swf", ["Pie3D","Pie2D"] gives "Pie2D.swf", and ["Line","Line"] gives
	 * "MSLine.swf". An empty yAxis leaves allLine true and also gives "MSLine.swf". Each type must
	 * be non-null, or equals throws.
	 */
	public String getChartFile(){
		boolean stack = false;
		boolean pie = false;
		boolean pie2D = false;
		boolean allLine = true;
		boolean dy = false;
		boolean gauge=false;
		for (ChartSeriesDefine axis : yAxis) {
			axis.getId();
			String type = axis.getType();

			if (type.equals("Pie2D") || type.equals("Pie3D")) {
				pie = true;
				if (type.equals("Pie2D"))
					pie2D = true;
			}

			if(type.equals("Gauge"))
				gauge=true;

			if (type.equals("StackColumn") )
				stack = true;

			// Any single non-"Line" type clears allLine; series loaded without a type attribute
			// have "", which counts as non-line.
			if (!type.equals("Line")) {
				allLine = false;
			}

			if(type.equals("DYLeft")||type.equals("DYRight"))
				dy=true;
		}

		// Order matters: a stacked series wins over any pie, and a pie wins over gauge even when
		// both appear, e.g. ["Gauge","Pie3D"] gives "Pie3D.swf".
		if (stack) {
			return "StackedColumn3D.swf";
		}
		else if (pie) {
			return pie2D ? "Pie2D.swf" : "Pie3D.swf";
		}
		else if(dy){
			return "MSColumn3DLineDY.swf";
		}
		else if(allLine){
			return "MSLine.swf";
		}
		else if(gauge){
			return "AngularGauge.swf";
		}
		else {
			return "MSColumnLine3D.swf";
		}
	}

	public boolean isNeedImageSaveURLInfo() {
		return needImageSaveURLInfo;
	}

	public void setNeedImageSaveURLInfo(boolean needImageSaveURLInfo) {
		this.needImageSaveURLInfo = needImageSaveURLInfo;
	}
}
