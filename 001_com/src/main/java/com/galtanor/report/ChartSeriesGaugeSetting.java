/*
 * Plain holder for gauge series settings: angle, major tick count, decimals and a list of ranges,
 * with no validation.
 */
package com.galtanor.report;

import java.util.ArrayList;

public class ChartSeriesGaugeSetting {
	private int angle;

	private int majorTMNumber;

	private int decimals;

	/**
	 * Stays null until setRanges is called; the setter stores the given list itself.
	 */
	private ArrayList<ChartSeriesGaugeSettingRange> ranges;

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public ArrayList<ChartSeriesGaugeSettingRange> getRanges() {
		return ranges;
	}

	public void setRanges(ArrayList<ChartSeriesGaugeSettingRange> ranges) {
		this.ranges = ranges;
	}

	public int getMajorTMNumber() {
		return majorTMNumber;
	}

	public void setMajorTMNumber(int majorTMNumber) {
		this.majorTMNumber = majorTMNumber;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}
}
