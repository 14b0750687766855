package bof.chart.impl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import bof.chart.IChartService;

/**
 * Stand-in for the server-side chart renderer (a renderer is not rebuilt here): it writes a plain JPEG
 * image of the asked size, with the chart file's name on it, so that exports with charts run.
 */
public class ChartService implements IChartService {

	private String imageServerUrl;

	private boolean chartImageEnabled = true;

	public void setImageServerUrl(String url) {
		this.imageServerUrl = url;
	}

	public void enableChartImage(boolean enable) {
		this.chartImageEnabled = enable;
	}

	public boolean simpleSaveAsImage(OutputStream out, String chartFile, int width, int height, String dataXML) throws IOException {
		if (!chartImageEnabled || width <= 0 || height <= 0) {
			return false;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawString(String.valueOf(chartFile), 4, 16);
		g.dispose();
		return ImageIO.write(image, "jpeg", out);
	}
}
