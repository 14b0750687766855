package bof.util;

import bof.BOFException;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 导出用的工具：下载导出文件、HTML转文档内容、像素与文档单位换算，及使用中文字体的文档元素
 */
public class ExportUtil {
	private static final Logger log = Logger.getLogger(ExportUtil.class);
	private static final ExportUtil instance = new ExportUtil();
	/** 可用系统属性bof.export.font指定含中文字形的TrueType字体文件 */
	private static final String[] FONT_FILES = { System.getProperty("bof.export.font", ""),
			"/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0", "/usr/share/fonts/truetype/arphic/uming.ttc,0",
			"C:/Windows/Fonts/simsun.ttc,0", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" };
	private static BaseFont baseFont;

	public static ExportUtil getInstance() {
		return instance;
	}

	private static synchronized BaseFont getBaseFont() {
		if (baseFont == null) {
			for (String file : FONT_FILES) {
				String path = file.endsWith(",0") ? file.substring(0, file.length() - 2) : file;
				if (path.length() == 0 || !new File(path).exists()) {
					continue;
				}
				try {
					baseFont = BaseFont.createFont(file, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
					break;
				} catch (Exception e) {
					log.warn("无法加载字体:" + file, e);
				}
			}
			if (baseFont == null) {
				try {
					baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
				} catch (Exception e) {
					throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
				}
			}
		}
		return baseFont;
	}

	private static Font cjkFont(float size, int style, Color color) {
		return new Font(getBaseFont(), size <= 0 ? 10 : size, style < 0 ? Font.NORMAL : style, color);
	}

	/**
	 * 下载会话中保存的导出文件，文件id形如FILE_DOWNLOAD_<文件名的十六进制>_<uuid>；下载后删除文件
	 */
	public static void downloadFile(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out,
			String fileId, String fromEncoding, String toEncoding) throws IOException {
		HttpSession session = request.getSession();
		File file = fileId == null ? null : (File) session.getAttribute(fileId);
		if (file == null || !file.exists()) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR).setDetail("下载文件不存在或已过期:" + fileId);
		}
		String contentType = (String) session.getAttribute(fileId + "_ContentType");
		String hex = fileId.substring(fileId.indexOf('_', "FILE_DOWNLOAD_".length() - 1) + 1, fileId.lastIndexOf('_'));
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		String name = new String(bytes, "UTF-8");
		byte[] buff = StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding);
		name = StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff, toEncoding);
		if (contentType != null) {
			response.setContentType(contentType);
		}
		response.setHeader("Content-Disposition", "attachment;filename=" + name);
		response.setContentLength((int) file.length());
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			out.flush();
		} finally {
			in.close();
			file.delete();
			session.removeAttribute(fileId);
			session.removeAttribute(fileId + "_ContentType");
		}
	}

	/**
	 * 把报表头尾的HTML内容转为文档元素加入文档
	 */
	public static void parseHtmlByHandler(Document doc, String html) throws Exception {
		List<?> elements = HTMLWorker.parseToList(new StringReader(html), new StyleSheet());
		for (Object e : elements) {
			if (e instanceof Phrase) {
				setFont((Phrase) e);
			}
			doc.add((Element) e);
		}
	}

	private static void setFont(Phrase phrase) {
		for (Object c : phrase.getChunks()) {
			Chunk chunk = (Chunk) c;
			Font f = chunk.getFont();
			chunk.setFont(cjkFont(f.getSize(), f.getStyle(), f.getColor()));
		}
	}

	/**
	 * 像素宽度换算为文档中的宽度
	 */
	public static float getRelativeWidth(float pixels) {
		return pixels * 0.75f;
	}

	/**
	 * 像素换算为磅
	 */
	public static float getPointByPixel(float pixels) {
		return pixels * 0.75f;
	}

	/**
	 * 图表XML放入页面的FlashVars时，转义会截断或改变其内容的字符
	 */
	public static String replaceChartSpecialStr(String xml) {
		return xml.replace("%", "%25").replace("&", "%26").replace("+", "%2B").replace("'", "%27").replace("\r", "")
				.replace("\n", "");
	}

	public class BofChunk extends Chunk {
		public BofChunk(String text) {
			super(text, cjkFont(10, Font.NORMAL, null));
		}
	}

	public class BofPhrase extends Phrase {
		public BofPhrase(String text, float size, int style, Color color) {
			super(text, cjkFont(size, style, color));
		}
	}

	public class BofParagraph extends Paragraph {
		public BofParagraph(String text) {
			super(text, cjkFont(10, Font.NORMAL, null));
		}
	}
}
