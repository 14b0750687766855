/*
 * Serves report exports in two requests. The first renders the session's report into a temporary
 * file through the engine registered for the requested type, stores that file in the session under
 * a generated id, and redirects back to this servlet with actionType=download and that id. The
 * second request streams the stored file through ExportUtil. Parameters come either from a
 * multipart body, parsed into an in-memory map, or from ordinary request parameters, and export
 * failures reach the browser as a script calling parent.alert.
 */
package com.galtanor.export;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.oltp.GaltaNorModule;
import bof.repository.OperationLogDetail;
import bof.repository.OperationLogDetailType;
import bof.user.IUser;
import bof.util.ExportType;
import bof.util.ExportUtil;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.format.sql.SqlText;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.report.IReportListener;
import com.galtanor.report.SimpleReportBO;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.OperationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * <p>
 * Description: 导出报表
 * </p>
 */

public class ExportServlet extends HttpServlet {
	private static final long serialVersionUID = 5614479335580970167L;
	private static final Logger log = Logger.getLogger(ExportServlet.class);

	/**
	 * Engines keyed by export type, filled once in init; a type with no entry here is rejected
	 * with EXPORT_TYPE_ERROR.
	 */
	private Map<ExportType, Export> map;
	/**
	 * Optional init parameters used to re-encode the attachment name and passed on to the download
	 * step; when empty, the platform default charset is used instead.
	 */
	private String fromEncoding;
	private String toEncoding;

	public ExportServlet() {
		map = new HashMap<ExportType, Export>();
	}

	/**
	 * Registers one engine per supported type and reads the two encoding parameters; a type
	 * missing from this list cannot be exported.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		map.put(ExportType.CSV, new CSVExport());
		map.put(ExportType.PDF, new PDFExport());
		map.put(ExportType.EXCEL, new ExcelExport());
		map.put(ExportType.TXT, new TextExport());
		map.put(ExportType.MHT, new MHTExport());
		map.put(ExportType.WORD, new WordExport());
		map.put(ExportType.HTML, new HtmlExport());
		fromEncoding = config.getInitParameter("From-Encoding");
		toEncoding = config.getInitParameter("To-Encoding");
	}

	/**
	 * Handles every HTTP method the same way.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set before any parameter is read so that non-multipart parameters decode as UTF-8.
		request.setCharacterEncoding("UTF-8");
		// Taken up front so that the error handlers below can write their alert script to the same
		// stream.
		ServletOutputStream oos = response.getOutputStream();
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		Map<String, String> paramsMap = null;
		// Each part of a multipart body is read as a UTF-8 string into paramsMap, and its
		// disk-backed item is deleted at once; a later field with the same name overwrites an
		// earlier one.
		if (isMultipart) {
			paramsMap = new HashMap<String, String>();
			DiskFileItemFactory dfif = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(dfif);
			try {
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> fileItems = upload.parseRequest(request);
				for (FileItem fileItem : fileItems) {
					paramsMap.put(fileItem.getFieldName(), fileItem.getString("UTF-8"));
					fileItem.delete();
				}
			} catch (FileUploadException e) {
				log.error("Error in export", e);
				throw new ServletException(e);
			}
		}
		
		// In multipart mode every value must come from paramsMap, because request.getParameter
		// does not see fields of a multipart body.
		String clientId = isMultipart ? paramsMap.get("clientId") : request.getParameter("clientId");
		SimpleReportBO report = null;

		String actionType = isMultipart ? paramsMap.get("actionType") : request.getParameter("actionType");
		try {
			// The download request reads filename from the query string built by the redirect
			// below, and returns before the login check.
			if ("download".equals(actionType)) {
				ExportUtil.downloadFile(request, response, oos, request.getParameter("filename"), fromEncoding, toEncoding);
				return;
			}

			// Binds the state module to this request and session, so it must run before any
			// session attribute or current-user lookup below.
			GaltaNorModule.getInstance().getStateModule().setSession(
					request.getSession());
			GaltaNorModule.getInstance().getStateModule().setRequest(request);
			if (GaltaNorModule.getInstance().getStateModule().getCurrentUser() == null) {
				throw new BOFException(GaltaNorErrorCode.CLIENT_USER_NOT_LOGIN);
			}

			// Published in the session only for the length of the export; the finally block
			// removes it.
			ExportStatus status = new ExportStatus();
			GaltaNorModule.getInstance().getStateModule().setSessionAttribute("ExportStatus", status);

			String type = isMultipart ? paramsMap.get("type") : request.getParameter("type");
			ExportType exportType = null;
			Export exportEngin = null;
			// An unknown type name and a type with no registered engine both end in
			// EXPORT_TYPE_ERROR, with the raw name as detail.
			try {
				exportType = ExportType.valueOf(type);
				exportEngin = map.get(exportType);
				if (exportEngin == null) {
					throw new BOFException(GaltaNorErrorCode.EXPORT_TYPE_ERROR).setDetail(type);
				}

			} catch (IllegalArgumentException ex) {
				throw new BOFException(GaltaNorErrorCode.EXPORT_TYPE_ERROR).setDetail(type);
			}
			// The report object is stored in the session under the clientId string itself.
			report = (SimpleReportBO) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
			if (report == null) {
				throw new BOFException(GaltaNorErrorCode.EXPORT_REPORT_NOT_FOUND);
			}
			// Each listener sees the user, report id and view state before the export; an
			// AbstractMethodError from a listener is swallowed, so that listener is skipped
			// without stopping the export.
			List<IReportListener> listeners = GaltaNorModule.getInstance().getReportListeners();
			for (IReportListener listener : listeners) {
				try {
					IUser user = GaltaNorModule.getInstance().getStateModule().getCurrentUser();
					listener.onBeforeExport(user, report.getId(), report.buildViewState());
				} catch (AbstractMethodError e) {
				}
			}

			String name = report.getAlias();

			if (StringUtil.isNullOrEmpty(name)) {
				name = "新建报表";
			}

			// Re-encodes the name by taking its bytes in fromEncoding and decoding them as
			// toEncoding; with UTF-8 and ISO-8859-1, each 3-byte Chinese character becomes 3
			// characters, so a 4-character name turns into 12.
			byte[] buff = StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding);
			String tmpName = StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff, toEncoding);

			// If a failure happens after these headers are set, the error handlers blank
			// Content-Disposition and switch to text/html, so the alert renders as a page instead
			// of a download.
			response.setContentType(exportType.getContentType());
			response.setHeader("Content-Disposition", "attachment;filename=" + tmpName + "." + exportType.getExtension());
			request.setAttribute("toEncoding", toEncoding);
			request.setAttribute("toEncoding", toEncoding);

			// 导出到tmp
			File tmpFile = File.createTempFile("olapexport", "tmp");
			// The file must outlive this request because the download request reads it from the
			// session; deleteOnExit removes it only when the JVM exits.
			tmpFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tmpFile);

			// The id carries the hex form of "name.extension" plus a UUID, so two exports of the
			// same report get distinct session keys.
			String fileName = StringUtil.strToHexStr(name + "." + exportType.getExtension());
			String id = "FILE_DOWNLOAD_" + fileName + "_" + UUIDGenerator.generate();
			try {
				long startTime = System.currentTimeMillis();
				// Copies the multipart fields into request attributes because engines such as
				// MHTExport read clientId and param from attributes when the body is multipart.
				if (isMultipart) {
					request.setAttribute("clientId", paramsMap.get("clientId"));
					request.setAttribute("param", paramsMap.get("param"));
				}
				// The session entries and the log entry are written only after export returns, so
				// a failed export leaves nothing to download; runningTime covers the engine call
				// alone.
				exportEngin.export(request, fos, report);
				long runningTime = System.currentTimeMillis() - startTime;
				request.getSession().setAttribute(id, tmpFile);
				// The content type is kept next to the file under id + "_ContentType" for the
				// download request.
				request.getSession().setAttribute(id + "_ContentType", exportEngin.getExportType().getContentType());
				// 写导出SQL语句日志
				writeSQLExecuteLog(report, runningTime, exportType.toString());
			} finally {
				// Closed even when export throws; PDFExport and HtmlExport already close the
				// stream themselves.
				fos.close();
			}

			// Uses the jsessionid cookie when present, else the current session id, and puts it in
			// the URL path so the download request joins this same session.
			String jsessionid = "";
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equalsIgnoreCase("jsessionid")) {
						jsessionid = cookie.getValue();
						break;
					}
				}
			}
			if (StringUtil.isNullOrEmpty(jsessionid)) {
				jsessionid = request.getSession().getId();
			}
			// For context path "/app", this yields
			// "/app/vision/ExportServlet;jsessionid=ABC?actionType=download&filename=" followed by
			// the URL-encoded id.
			String url = new StringBuilder().append(request.getContextPath()).append("/vision/ExportServlet").append(";jsessionid=").append(jsessionid).append("?actionType=download&filename=").append(URLEncoder.encode(id, "UTF-8")).toString();
			response.sendRedirect(url);
		} catch (BOFException e) {
			// Single quotes and newlines get a backslash so they stay inside the JavaScript
			// string; for example, "it's" becomes "it\'s".
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			String msg = e.getMsg();
			if (msg != null) {
				msg = msg.replaceAll("('|\n)", "\\\\$0");
			}

			oos.write(("<script>parent.alert('导出失败：" + msg + "', '导出失败');</script>").getBytes("UTF-8"));
		} catch (Exception e) {
			// Besides the same escaping, a message that contains the EXPR_PARAME_NULL_VALUE code
			// text is replaced with a fixed notice about an empty expression parameter.
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			String msg = e.getMessage();
			if (msg != null) {
				msg = msg.replaceAll("('|\n)", "\\\\$0");
				// 表达式参数值为空时给出明确提示
				String nullParamMsg = GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE.toString();
				if (msg.indexOf(nullParamMsg) > -1) {
					msg = "表达式参数值为空，不能导出！";
				}
			}
			
			oos.write(("<script>parent.alert('导出失败：" + msg + "', '导出失败');</script>").getBytes("UTF-8"));
		}catch(NoClassDefFoundError e){
			// NoClassDefFoundError is an Error, not an Exception, so it needs its own handler; the
			// alert reports the missing class name.
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			String msg = e.getMessage();
			if (msg != null) {
				msg = msg.replaceAll("('|\n)", "\\\\$0");
			}
			
			oos.write(("<script>parent.alert('导出失败，可能是所需要的类未找到：" + msg + "', '导出失败');</script>").getBytes("UTF-8"));
		} finally {
			// Also runs after the download branch, where report is still null and only
			// ExportStatus is removed.
			if (report != null && report.isAutoCloseAfterExported()) {
				report.close();
				GaltaNorModule.getInstance().getStateModule().removeSessionAttribute(clientId);
			}
			GaltaNorModule.getInstance().getStateModule().removeSessionAttribute("ExportStatus");
		}
	}

	/**
	 * Adds an EXPORT_SIMPLE_REPORT operation-log entry with numbered detail rows (duration and
	 * client IP, plus the data source alias and formatted SQL only when the view has a data
	 * source) and a brace-wrapped description; a runningTime of 120 is logged as "120ms".
	 */
	public void writeSQLExecuteLog(SimpleReportBO report, long runningTime, String exportType) {
		BusinessViewBO viewBO = report.getBusinessView();
		String sql = viewBO.getSqlString();
		List<OperationLogDetail> details1 = new ArrayList<OperationLogDetail>();
		int order = 0;
		String time = runningTime + "ms";
		details1.add(new OperationLogDetail("执行时长：", OperationLogDetailType.STRING, time, order++));
		String remoteAddr = GaltaNorModule.getInstance().getStateModule().getRemoteAddr();
		details1.add(new OperationLogDetail("IP地址：", OperationLogDetailType.STRING, remoteAddr, order++));
		if (viewBO.getDataSource() != null) {
			details1.add(new OperationLogDetail("数据源：", OperationLogDetailType.STRING, viewBO.getDataSource().getAlias(), order++));
			details1.add(new OperationLogDetail("SQL内容：", OperationLogDetailType.SQL, new SqlText(sql).format(), order++));
		}

		StringBuffer description = new StringBuffer();
		description.append("{执行时长:" + time + ";");
		String name = "";
		String path = "";
		ICatalogElement reportElement = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(report.getId());
		// A report found in the catalog tree logs its alias and catalog path; otherwise a
		// temporary-report name and the full catalog path of its business view are logged.
		if (reportElement != null) {
			name = report.getAlias();
			path = "路径:" + GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(report.getId()) + ";";
		} else {
			name = "临时报表";
			path = "数据集路径:" + GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(viewBO.getId()) + ";";
		}

		description.append("报表类型:灵活分析;");
		description.append("报表名称:" + name + ";");
		description.append(path);
		description.append("导出类型:" + exportType + ";");
		description.append("}");
		OperationLog.getInstance().addOperationLog(OperationType.EXPORT_SIMPLE_REPORT, description.toString(), details1);
	}
}
