/*
 * Reads and writes a map chart's settings on a mapSetting XML element: three string attributes
 * plus a list of extColorRange child elements, each an id and a define string. The Element
 * constructor copies the values out once. Later edits are held in this object and reach XML only
 * through saveToXml. The no-arg constructor starts from empty strings and an empty list.
 */
package com.galtanor.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 地图图表的设置，保存在图表的mapSetting节点：地图区域、当前区域、
 * 着色所依据的度量及各度量的颜色分段
 */
public class MapChartDefine {
	private static final String EL_COLOR_RANGE = "extColorRange";

	/**
	 * Defaults are empty strings, which match what DOM getAttribute returns for an absent
	 * attribute, so both constructors start with non-null text.
	 */
	private String id = "";
	private String currentId = "";
	private String colorRange = "";
	private List<MapChartSettingExtColorRange> extColorRanges = new ArrayList<MapChartSettingExtColorRange>();

	public MapChartDefine() {
	}

	public MapChartDefine(Element mapSettingEl) {
		id = mapSettingEl.getAttribute("id");
		currentId = mapSettingEl.getAttribute("currentId");
		colorRange = mapSettingEl.getAttribute("colorRange");
		// getElementsByTagName searches all descendants, not only direct children, so nested
		// extColorRange elements are read as well.
		NodeList nodes = mapSettingEl.getElementsByTagName(EL_COLOR_RANGE);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			MapChartSettingExtColorRange range = new MapChartSettingExtColorRange();
			range.setId(node.getAttribute("id"));
			range.setDefine(node.getAttribute("define"));
			extColorRanges.add(range);
		}
	}

	public void saveToXml(Element mapSettingEl) {
		// Null values are written as empty attributes, so reading the element back yields empty
		// strings rather than null.
		mapSettingEl.setAttribute("id", id == null ? "" : id);
		mapSettingEl.setAttribute("currentId", currentId == null ? "" : currentId);
		mapSettingEl.setAttribute("colorRange", colorRange == null ? "" : colorRange);
		// Range elements are appended after any children already on the element; existing
		// extColorRange children are not removed here.
		for (MapChartSettingExtColorRange range : extColorRanges) {
			Element node = mapSettingEl.getOwnerDocument().createElement(EL_COLOR_RANGE);
			node.setAttribute("id", range.getId() == null ? "" : range.getId());
			node.setAttribute("define", range.getDefine() == null ? "" : range.getDefine());
			mapSettingEl.appendChild(node);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCurrentId() {
		return currentId;
	}

	public void setCurrentId(String currentId) {
		this.currentId = currentId;
	}

	public String getColorRange() {
		return colorRange;
	}

	public void setColorRange(String colorRange) {
		this.colorRange = colorRange;
	}

	public List<MapChartSettingExtColorRange> getExtColorRanges() {
		return extColorRanges;
	}

	public void setExtColorRanges(List<MapChartSettingExtColorRange> extColorRanges) {
		// The given list itself is kept, not copied, so later changes to it show up in saveToXml.
		this.extColorRanges = extColorRanges;
	}
}
