package bof.chart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Server-side chart renderer: turns a FusionCharts XML into an image.
 */
public interface IChartService {

	void setImageServerUrl(String url);

	void enableChartImage(boolean enable);

	boolean simpleSaveAsImage(OutputStream out, String chartFile, int width, int height, String dataXML) throws IOException;
}
