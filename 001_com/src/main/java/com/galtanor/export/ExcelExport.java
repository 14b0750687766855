/*
 * Writes a report as an HSSF Excel workbook to the response stream. It reads layout options and a
 * row limit from request parameters, then starts from the report's Excel template if it has one,
 * or else from a new workbook. ExportHelper fills the sheet. The workbook is written only if the
 * session's ExportStatus is not interrupted, and the output stream is closed in every case.
 */
package com.galtanor.export;

import bof.oltp.GaltaNorModule;
import bof.util.ExportType;
import bof.util.StringUtil;

import com.galtanor.report.SimpleReportBO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 导出到Excel文件
 * 
 */
public class ExcelExport extends Export {

	private static final Logger log = Logger.getLogger(ExcelExport.class);

	public ExcelExport() {
	}

	@Override
	public ExportType getExportType() {
		return ExportType.EXCEL;
	}

	@Override
	public void export(HttpServletRequest request, OutputStream os,
			SimpleReportBO report) throws IOException {

		String clientId = request.getParameter("clientId");
		String headerText = request.getParameter("headerText");
		String tailText = request.getParameter("tailText");
		String chartDataInfo = request.getParameter("chartDataInfo");
		// If chartAlign is missing or empty, "bottom" is used.
		String chartAlign = StringUtil.isNullOrEmpty(request
				.getParameter("chartAlign")) ? "bottom" : request
				.getParameter("chartAlign");
		String valueType = request.getParameter("valueType");

		String exportType = request.getParameter("result");
		int maxRow = Integer.MAX_VALUE;
		// The row limit applies only when result is "part". There, "500" gives 500, while a
		// missing value, "0" or "-3" means no limit; a non-numeric value throws
		// NumberFormatException.
		if ("part".equals(exportType)) {
			String maxRowStr = request.getParameter("maxRow");
			if (StringUtil.isNullOrEmpty(maxRowStr)
					|| Integer.parseInt(maxRowStr) <= 0) {
				maxRow = Integer.MAX_VALUE;
			} else {
				maxRow = Integer.parseInt(maxRowStr);
			}
		}

		InputStream excelTemplateStream = null;
		try {
			String name = report.getAlias();
			// An empty alias, or one longer than 30 characters, is replaced by a fixed default
			// sheet name.
			if (StringUtil.isNullOrEmpty(name) || name.length() > 30) {
				name = "新建报表";
			}
			excelTemplateStream = report.getExcelTemplate();
			HSSFWorkbook wb = null;
			HSSFSheet sheet = null;
			// 如果有模板用模板创建,否则新建.
			if (excelTemplateStream != null) {
				// With a template, its first sheet receives the data and is renamed; the
				// template's other sheets are kept as they are.
				wb = new HSSFWorkbook(excelTemplateStream);
				sheet = wb.getSheetAt(0);
				wb.setSheetName(0, name);
			} else {
				wb = new HSSFWorkbook();
				sheet = wb.createSheet(name);
			}
			// 生成excel
			ExportHelper helper = new ExportHelper(ExportType.EXCEL);
			helper.exportToExcel(wb, sheet, clientId, headerText, tailText,
					chartDataInfo, chartAlign, null, valueType, maxRow);
			// An ExportStatus must already be in the session; if it is interrupted, nothing is
			// written but the stream is still closed below.
			ExportStatus status = (ExportStatus) GaltaNorModule
					.getInstance().getStateModule().getSessionAttribute(
							"ExportStatus");
			if (!status.isInterrupted()) {
				wb.write(os);
			}
			if (excelTemplateStream != null) {
				excelTemplateStream.close();
			}
		} finally {
			try {
				if (excelTemplateStream != null) {
					excelTemplateStream.close();
				}
			} finally {
				// The caller's output stream is closed here even after an exception, so it cannot
				// be written to after export returns.
				os.close();
			}
		}
	}
}
