/*
 * Writes the report's HTML, rendered by ClientReportService for the request's clientId, to the
 * output stream as UTF-8. Before writing, it strips DIV blocks that open with an input and
 * rewrites the fixed absolute resource prefix: to the caller's resourceBasePath when one is given,
 * otherwise the prefix up to "vision/" is dropped so links become relative. A RuntimeException
 * becomes BOFException EXPORT_ERROR.
 */
package com.galtanor.export;

import bof.BOFException;
import bof.util.ExportType;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.report.SimpleReportBO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class HtmlExport extends Export {

	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
		try {
			// Reads request parameters only, not the attributes that ExportServlet sets for
			// multipart requests; the report argument itself is not used.
			String clientId = request.getParameter("clientId");
			String resourceBasePath = request.getParameter("resourceBasePath");// 获取当前地址

			String html = getSimpleReportHTML(clientId, null, false);

			if (!StringUtil.isNullOrEmpty(resourceBasePath)) {
				// The path arrives URL-encoded; quoteReplacement is needed because a "$" or "\" in
				// it would otherwise be read as a group reference.
				resourceBasePath = URLDecoder.decode(resourceBasePath, "UTF-8");

				html = html.replaceAll("http://localhost:8080/bioffice/", Matcher.quoteReplacement(resourceBasePath));
				// Then makes the known stylesheet and script paths absolute under the same base.
				html = addResourceBasePath(html, resourceBasePath);
			} else {
				html = html.replaceAll("http://localhost:8080/bioffice/vision/", "");
			}
			// Closing the writer also closes os.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(html);
			writer.flush();
			writer.close();
		} catch (RuntimeException e) {
			throw new BOFException(GaltaNorErrorCode.EXPORT_ERROR, e);
		}
	}

	/**
	 * Replaces each occurrence of six known relative resource paths with resourceBasePath +
	 * "vision/" + path; with base "B/", "css/base.css" becomes "B/vision/css/base.css". Empty or
	 * null html is returned unchanged.
	 */
	public String addResourceBasePath(String html, String resourceBasePath) {
		String ret = html;

		if (!StringUtil.isNullOrEmpty(ret)) {
			ret = ret.replaceAll("css/base.css", Matcher.quoteReplacement(resourceBasePath + "vision/css/base.css"));
			ret = ret.replaceAll("css/querygrid.css", Matcher.quoteReplacement(resourceBasePath + "vision/css/querygrid.css"));
			ret = ret.replaceAll("css/dropdowncontrol.css", Matcher.quoteReplacement(resourceBasePath + "vision/css/dropdowncontrol.css"));
			ret = ret.replaceAll("css/dragTable.css", Matcher.quoteReplacement(resourceBasePath + "vision/css/dragTable.css"));
			ret = ret.replaceAll("css/popupmenu.css", Matcher.quoteReplacement(resourceBasePath + "vision/css/popupmenu.css"));
			ret = ret.replaceAll("js/bof/baseajax/common/FusionChart.js", Matcher.quoteReplacement(resourceBasePath + "vision/js/bof/baseajax/common/FusionChart.js"));
		}

		return ret;
	}

	@Override
	public ExportType getExportType() {
		return ExportType.HTML;
	}

	/**
	 * Removes each <DIV> whose content starts, after optional whitespace, with an <input, up to
	 * the nearest </DIV>; without DOTALL, a match cannot span a line break.
	 */
	private String getSimpleReportHTML(String clientId, Set<String> hiddenParamIds, boolean contentOnly) {
		String gridHeader = ClientReportService.getInstance().getReportHTML2(clientId, hiddenParamIds, contentOnly);
		gridHeader = gridHeader.replaceAll("<DIV>\\s*<input.*?</DIV>", "");
		return gridHeader;
	}

}
