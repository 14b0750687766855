package bof.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.xml.sax.helpers.AttributesImpl;

/**
 * FusionCharts图表导出的辅助：图表XML中的导出属性，及把浏览器传来的图表位图数据编码为图片
 */
public class FusionChartUtil {

	/**
	 * 允许图表导出图片的属性；attrs不为null时加入其中，并以XML属性文本返回
	 */
	public static String getExportInfo(AttributesImpl attrs) {
		if (attrs != null) {
			attrs.addAttribute("", "", "exportEnabled", "", "1");
			attrs.addAttribute("", "", "exportShowMenuItem", "", "0");
		}
		return " exportEnabled='1' exportShowMenuItem='0' ";
	}

	/**
	 * 把图表导出的位图数据编码为JPEG。数据按行以“;”分隔，行内各段以“,”分隔，
	 * 每段为“颜色_个数”（颜色为RRGGBB十六进制，空表示背景色）
	 */
	public static ByteArrayOutputStream chartDataToStream(String data, String bgcolor, int width, int height)
			throws IOException {
		int bg = StringUtil.isNullOrEmpty(bgcolor) ? 0xFFFFFF : Integer.parseInt(bgcolor.replace("#", ""), 16);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		String[] rows = data == null ? new String[0] : data.split(";");
		for (int y = 0; y < height; y++) {
			int x = 0;
			if (y < rows.length) {
				for (String run : rows[y].split(",")) {
					int sep = run.indexOf('_');
					String color = sep < 0 ? run : run.substring(0, sep);
					int count = sep < 0 ? 1 : Integer.parseInt(run.substring(sep + 1));
					int rgb = color.length() == 0 ? bg : Integer.parseInt(color, 16);
					for (int i = 0; i < count && x < width; i++) {
						image.setRGB(x++, y, rgb);
					}
				}
			}
			while (x < width) {
				image.setRGB(x++, y, bg);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out;
	}
}
