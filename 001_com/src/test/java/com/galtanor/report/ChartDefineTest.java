/*
 * Checks how ChartDefine.getChartFile picks one chart file from the mix of series types on its Y
 * axis.
 */
package com.galtanor.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChartDefineTest {

	/**
	 * Builds a definition with one Y-axis series per given type, in argument order; no arguments
	 * give an empty axis.
	 */
	static ChartDefine define(String... types) {
		ChartDefine define = new ChartDefine();
		for (String type : types) {
			ChartSeriesDefine y = new ChartSeriesDefine();
			y.setType(type);
			define.getYAxis().add(y);
		}
		return define;
	}

	/**
	 * The cases show several things. A stacked column series decides the file even when listed
	 * after a line. A gauge wins over a line. Pie2D wins over Pie3D. An empty axis falls back to
	 * MSLine.swf.
	 */
	@Test
	public void chartFileFollowsSeriesTypesInPrecedence() {
		assertEquals("StackedColumn3D.swf", define("Line", "StackColumn", "Pie2D").getChartFile());
		assertEquals("Pie2D.swf", define("Pie3D", "Pie2D").getChartFile());
		assertEquals("Pie3D.swf", define("Pie3D", "DYLeft").getChartFile());
		assertEquals("MSColumn3DLineDY.swf", define("Column", "DYRight").getChartFile());
		assertEquals("MSLine.swf", define("Line", "Line").getChartFile());
		assertEquals("MSLine.swf", define().getChartFile());
		assertEquals("AngularGauge.swf", define("Gauge", "Line").getChartFile());
		assertEquals("MSColumnLine3D.swf", define("Column", "Line").getChartFile());
	}
}
