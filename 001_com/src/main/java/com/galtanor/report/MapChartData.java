/*
 * Data bean for one measure value in one map region. It holds the region's inner id, the measure's
 * id and name, its raw and display values, and a prefix and a postfix, all as strings with plain
 * getters and setters.
 */
package com.galtanor.report;

/**
 * 地图图表中一个区域的一个度量值
 */
public class MapChartData {
	private String mapInnerId;
	private String msrId;
	private String msrName;
	private String msrValue;
	private String msrDisplayValue;
	/**
	 * The prefix and postfix are stored separately from the display value; nothing in this class
	 * joins them.
	 */
	private String showPrefix;
	private String showPostfix;

	public String getMapInnerId() {
		return mapInnerId;
	}

	public void setMapInnerId(String mapInnerId) {
		this.mapInnerId = mapInnerId;
	}

	public String getMsrId() {
		return msrId;
	}

	public void setMsrId(String msrId) {
		this.msrId = msrId;
	}

	public String getMsrName() {
		return msrName;
	}

	public void setMsrName(String msrName) {
		this.msrName = msrName;
	}

	public String getMsrValue() {
		return msrValue;
	}

	public void setMsrValue(String msrValue) {
		this.msrValue = msrValue;
	}

	public String getMsrDisplayValue() {
		return msrDisplayValue;
	}

	public void setMsrDisplayValue(String msrDisplayValue) {
		this.msrDisplayValue = msrDisplayValue;
	}

	public String getShowPrefix() {
		return showPrefix;
	}

	public void setShowPrefix(String showPrefix) {
		this.showPrefix = showPrefix;
	}

	public String getShowPostfix() {
		return showPostfix;
	}

	public void setShowPostfix(String showPostfix) {
		this.showPostfix = showPostfix;
	}
}
