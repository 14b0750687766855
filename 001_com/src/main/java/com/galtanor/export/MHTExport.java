/*
 * Packages the report as an MHT file: a MIME multipart/related message whose first part is the
 * report HTML and whose other parts are a script, stylesheets, images and Flash charts read from
 * the web application's /vision/ resources. Each part gets a Content-Location under the same fixed
 * base URL that the HTML references, so a viewer can resolve the page's links to the embedded
 * parts. The HTML comes from the param value when present; otherwise it is rendered through
 * ClientReportService. prepareCompositeExport instead returns content-only HTML and records
 * resource paths in a caller's map.
 */
package com.galtanor.export;

import bof.BOFException;
import bof.oltp.GaltaNorModule;
import bof.util.ExportType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.report.SimpleReportBO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

public class MHTExport extends Export {

	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
		try {
			// A null Session is enough here because the message is only written out, never sent.
			MimeMessage msg = new MimeMessage((Session) null);
			MimeMultipart content = new MimeMultipart("related");
			msg.setContent(content);

			MimeBodyPart part = new MimeBodyPart();
			part.setHeader("Content-Type", "text/html;" + "charset=UTF-8");
			// Resources are given locations in the same directory, so relative links such as
			// css/base.css in the page match the parts added below.
			part.setHeader("Content-Location", "http://localhost:8080/bioffice/vision/Export.html");

			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// In multipart mode both values come from attributes that ExportServlet copies from
			// the parsed body, and both must be non-null here, or toString fails with
			// NullPointerException.
			String clientId = isMultipart ? request.getAttribute("clientId").toString() : request.getParameter("clientId");
			String html = isMultipart ? request.getAttribute("param").toString()  : request.getParameter("param");
			// Without a supplied param, the full report HTML is rendered for clientId.
			if (html == null) {
				html = getSimpleReportHTML(clientId, null, false);
			} 
			part.setContent(html, "text/html;charset=UTF-8");
			content.addBodyPart(part);

			// A missing resource throws IllegalArgumentException from importFile, which this catch
			// does not handle, so it reaches the servlet's generic handler.
			this.importFile(content, "js/bof/baseajax/common/FusionChart.js", "text/javascript;charset=UTF-8");
			this.importFile(content, "css/querygrid.css", "text/css;charset=UTF-8");

			this.importFile(content, "css/dropdowncontrol.css", "text/css;charset=UTF-8");
			this.importFile(content, "css/dragTable.css", "text/css;charset=UTF-8");
			this.importFile(content, "css/popupmenu.css", "text/css;charset=UTF-8");
			this.importFile(content, "css/base.css", "text/css;charset=UTF-8");

			this.importFile(content, "img/querygrid/OrderBy.gif", "image/gif");
			this.importFile(content, "img/querygrid/OrderAsc1.gif", "image/gif");
			this.importFile(content, "img/querygrid/OrderDesc1.gif", "image/gif");
			this.importFile(content, "img/querygrid/opProps.gif", "image/gif");
			this.importFile(content, "img/querygrid/opFilter.gif", "image/gif");
			this.importFile(content, "img/querygrid/opDelete.gif", "image/gif");
			this.importFile(content, "img/querygrid/opFormula.gif", "image/gif");

			this.importFile(content, "chartflashs/MSColumn3DLineDY.swf", "application/x-shockwave-flash");
			this.importFile(content, "chartflashs/MSColumnLine3D.swf", "application/x-shockwave-flash");
			this.importFile(content, "chartflashs/MSLine.swf", "application/x-shockwave-flash");
			this.importFile(content, "chartflashs/Pie2D.swf", "application/x-shockwave-flash");
			this.importFile(content, "chartflashs/StackedColumn3D.swf", "application/x-shockwave-flash");

			// Serializes every part, with its headers and boundaries, into os.
			msg.writeTo(os);
		} catch (MessagingException e) {
			throw new BOFException(GaltaNorErrorCode.EXPORT_ERROR, e);
		}
	}

	/**
	 * Puts the script, stylesheet, five grid image and chart paths into the caller's map as keys
	 * with empty values, overwriting any existing values for those keys. It then returns
	 * content-only HTML that honors the given hidden parameter ids. OrderAsc1.gif and
	 * OrderDesc1.gif are not among these keys.
	 */
	public String prepareCompositeExport(Map<String, String> fileSourceInfo, String clientId, Set<String> hiddenParamIdSet) {

		fileSourceInfo.put("js/bof/baseajax/common/FusionChart.js", "");
		fileSourceInfo.put("css/querygrid.css", "");
		fileSourceInfo.put("css/dropdowncontrol.css", "");
		fileSourceInfo.put("css/dragTable.css", "");
		fileSourceInfo.put("css/popupmenu.css", "");
		fileSourceInfo.put("css/base.css", "");

		fileSourceInfo.put("img/querygrid/OrderBy.gif", "");
		fileSourceInfo.put("img/querygrid/opProps.gif", "");
		fileSourceInfo.put("img/querygrid/opFilter.gif", "");
		fileSourceInfo.put("img/querygrid/opDelete.gif", "");
		fileSourceInfo.put("img/querygrid/opFormula.gif", "");

		fileSourceInfo.put("chartflashs/MSColumn3DLineDY.swf", "");
		fileSourceInfo.put("chartflashs/MSColumnLine3D.swf", "");
		fileSourceInfo.put("chartflashs/MSLine.swf", "");
		fileSourceInfo.put("chartflashs/Pie2D.swf", "");
		fileSourceInfo.put("chartflashs/StackedColumn3D.swf", "");

		String html = getSimpleReportHTML(clientId, hiddenParamIdSet, true);
		return html;
	}

	/**
	 * Reads the resource through the servlet context of the session bound in the state module, so
	 * ExportServlet's setSession must run first.
	 */
	private void importFile(MimeMultipart content, String fileName, String contentType) throws MessagingException, IOException {
		MimeBodyPart part;

		part = new MimeBodyPart();
		part.setHeader("Content-Type", contentType);
		part.setHeader("Content-Location", "http://localhost:8080/bioffice/vision/" + fileName);

		InputStream is = GaltaNorModule.getInstance().getStateModule().getSession().getServletContext().getResourceAsStream("/vision/" + fileName);
		if (is == null) {
			throw new IllegalArgumentException("Stream is null " + fileName);
		}

		try {
			// Stylesheets are read fully, tabs are replaced with four spaces, and the text is
			// re-wrapped as a stream; the original stream is closed before the swap, and the
			// finally closes the replacement.
			if (fileName.endsWith("css")) {
				String css = IOUtils.toString(is, "UTF-8");
				css = css.replaceAll("\t", "    ");
				is.close();
				is = new ByteArrayInputStream(css.getBytes("UTF-8"));
			}

			// ByteArrayDataSource reads the whole stream into memory, so closing the stream
			// afterwards does not affect the part.
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(is, contentType)));
		} finally {
			is.close();
		}
		content.addBodyPart(part);
	}

	@Override
	public ExportType getExportType() {
		return ExportType.MHT;
	}

	/**
	 * Same input-DIV stripping as in HtmlExport.
	 */
	private String getSimpleReportHTML(String clientId, Set<String> hiddenParamIds, boolean contentOnly) {

		String gridHeader = ClientReportService.getInstance().getReportHTML2(clientId, hiddenParamIds, contentOnly);
		gridHeader = gridHeader.replaceAll("<DIV>\\s*<input.*?</DIV>", "");
		return gridHeader;
	}

}
