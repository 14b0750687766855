/*
 * Renders the report as a PDF by opening an iText Document on the output stream and passing it to
 * an ExportHelper set up for the PDF type, together with the report alias as title and the
 * clientId, headerHtml, tailHtml and chartDataInfo request parameters.
 */
package com.galtanor.export;

import bof.util.ExportType;

import com.galtanor.report.SimpleReportBO;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: 导出PDF格式文件
 * </p>
 */

public class PDFExport extends Export {
	private static final Logger log = Logger.getLogger(PDFExport.class);

	@Override
	public ExportType getExportType() {
		return ExportType.PDF;
	}

	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
		Document doc = new Document();
		ExportHelper helper = new ExportHelper(this.getExportType());
		try {
			PdfWriter writer = PdfWriter.getInstance(doc, os);
			// Places images in the order they are added relative to text, instead of letting iText
			// defer them.
			writer.setStrictImageSequence(true);
			doc.open();
			String title = report.getAlias();
			String clientId = request.getParameter("clientId");
			String headerHtml = request.getParameter("headerHtml");
			String tailHtml = request.getParameter("tailHtml");
			String chartDataInfo = request.getParameter("chartDataInfo");

			helper.exportToDocument(doc, title, clientId, headerHtml, tailHtml, chartDataInfo, null);
			doc.close();
		} catch (DocumentException e) {
			// Only the message survives the wrap into IOException; the full cause is logged here.
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		} finally {
			// Closes os even on failure, so the caller's later close acts on an already-closed
			// stream.
			os.close();
		}
	}

}
