package bof.util;

/**
 * 导出文件的类型：内容类型与扩展名
 */
public enum ExportType {
	CSV("text/csv", "csv"),
	PDF("application/pdf", "pdf"),
	EXCEL("application/vnd.ms-excel", "xls"),
	TXT("text/plain", "txt"),
	MHT("message/rfc822", "mht"),
	WORD("application/msword", "doc"),
	HTML("text/html", "html");

	private final String contentType;
	private final String extension;

	private ExportType(String contentType, String extension) {
		this.contentType = contentType;
		this.extension = extension;
	}

	public String getContentType() {
		return contentType;
	}

	public String getExtension() {
		return extension;
	}
}
