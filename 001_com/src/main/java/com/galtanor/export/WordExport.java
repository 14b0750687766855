/*
 * Writes a report as an RTF document that Word can open, building the content from request
 * parameters through ExportHelper.
 */
package com.galtanor.export;

import bof.util.ExportType;

import com.galtanor.report.SimpleReportBO;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.rtf.RtfWriter2;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WordExport extends Export 
{
	private static final Logger log = Logger.getLogger(WordExport.class);

	@Override
	public ExportType getExportType() {
		return ExportType.WORD;
	}

	@Override
	public void export(HttpServletRequest request, OutputStream os,SimpleReportBO report) throws IOException 
	{
		Document doc = new Document();
		// The helper is created for the WORD type so it formats content for this export.
		ExportHelper helper = new ExportHelper(this.getExportType());
		
		try {
			// Binds the document to the output stream as RTF; it must run before open so content
			// goes to the stream.
			RtfWriter2.getInstance(doc, os);
			doc.open();
			String title = report.getAlias();
			String clientId = request.getParameter("clientId");
			String headerHtml = request.getParameter("headerHtml");
			String tailHtml = request.getParameter("tailHtml");
			String chartDataInfo = request.getParameter("chartDataInfo");
			
			// The client id, header and tail HTML and chart data all come from the request and may
			// be null if absent.
			helper.exportToDocument(doc, title, clientId, headerHtml, tailHtml, chartDataInfo, null);
			doc.close();
			
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
			// Document errors are logged and rethrown as IOException to fit the method signature.
			throw new IOException(e.getMessage());
		}finally {
			// The stream is closed in every case, including after a failure.
			os.close();
		}
		
		
	}

}
