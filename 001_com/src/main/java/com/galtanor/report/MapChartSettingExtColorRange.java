/*
 * Bean pairing a color range id with its define string; both are stored and returned exactly as
 * given.
 */
package com.galtanor.report;

/**
 * 地图图表的一组颜色分段，define形如 最小值,最大值,显示文字,颜色;…
 */
public class MapChartSettingExtColorRange {
	private String id;
	private String define;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}
}
