/*
 * Plain bean for one gauge color band, holding lower and upper bounds and a color string, with
 * setters storing the values as given.
 */
package com.galtanor.report;

/**
 * 仪表盘图表的一个颜色区间
 */
public class ChartSeriesGaugeSettingRange {
	private double lower;
	private double upper;
	private String color;

	public double getLower() {
		return lower;
	}

	public void setLower(double lower) {
		this.lower = lower;
	}

	public double getUpper() {
		return upper;
	}

	public void setUpper(double upper) {
		this.upper = upper;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
