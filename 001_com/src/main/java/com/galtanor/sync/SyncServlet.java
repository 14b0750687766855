/*
 * Handles the data-dictionary sync HTTP POST in three modes, chosen by the "type" field: a
 * database-driven sync, a log export, and a sync from an uploaded multipart file. Before any work
 * it binds the request and session to the catalog tree state module. Success replies are small
 * HTML scripts that pass the returned clientId to a callback in the parent frame, or the raw
 * exported bytes for a log export. Any exception becomes an HTML script that calls the parent's
 * onError or alert. Every exit then rolls back the DAO module and closes or deletes any temp-file
 * streams.
 */
package com.galtanor.sync;

import bof.BOFException;
import bof.catalogtree.CatalogTreeModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class SyncServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SyncServlet.class);

	/**
	 * 功能：处理同步请求的统一入口
	 * 
	 * @param request
	 *            HTTP请求对象
	 * @param response
	 *            HTTP响应对象
	 * @exception ServletException
	 *                ,IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// The output stream is fetched once and shared by every branch and by the catch block; the
		// PrintWriters below wrap it instead of calling getWriter, since a servlet response allows
		// only one of the two.
		ServletOutputStream oos = response.getOutputStream();
		File tmpFile = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		// Label used only in the error message; only the export branch switches it to "导出".
		String actionType = "同步";
		try {
			// Registers the current session and request on the shared state module before any sync
			// call in this request runs.
			CatalogTreeModule.getInstance().getStateModule()
					.setSession(request.getSession());
			CatalogTreeModule.getInstance().getStateModule()
					.setRequest(request);

			// 判断请求来源是否是multipart/form-data,即是否是文件上传控件请求
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// 如果不是使用文件上传控件，直接通过getParameter方式获取请求参数
			if (!isMultipart) {
				// Must come before the first getParameter call, or parameters are already decoded
				// with the container default.
				request.setCharacterEncoding("UTF-8");
				String type = request.getParameter("type");
				response.setBufferSize(4096);

				// A missing type parameter makes this line throw NullPointerException, which the
				// catch block reports like any other failure.
				if (type.equals("sqldictsync")) {
					long startTime=System.currentTimeMillis();
					String dbType = request.getParameter("dbType");
					String dbServer = request.getParameter("dbServer");
					String dbName = request.getParameter("dbName");
					String dbUser = request.getParameter("dbUser");
					String dbPass = request.getParameter("dbPass");
					String querySql = request.getParameter("querySql");
					// Only the exact string "true" enables it; absent or any other value means
					// false.
					boolean dbNameOnly = "true".equals(request
							.getParameter("dbNameOnly"));

					String clientId = null;
					log.debug("sqldictsync[dbName:" + dbName + ",dbNameOnly:"
							+ dbNameOnly + ",querySql:" + querySql + "]");
					// With dbNameOnly just the database name and query are passed; otherwise the
					// full connection settings are.
					if (dbNameOnly) {
						clientId = new SyncResources().synchronize(dbName,
								querySql);
					} else {
						clientId = new SyncResources().synchronize(dbType,
								dbServer, dbName, dbUser, dbPass, querySql);
					}

					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(oos);
					StringBuffer sb = new StringBuffer();
					sb.append("<script>");
					sb.append("  if(parent.onSyncDone){");
					// The clientId from the sync is placed between single quotes in a call to
					// onSyncDone, which runs only if the parent frame defines it.
					sb.append("    parent.onSyncDone('").append(clientId)
							.append("');");
					sb.append("  }");
					sb.append("</script>");
					String s = sb.toString();
					out.println(s);
					long endTime=System.currentTimeMillis();
					
					// The "S" pattern letter prints the millisecond part of each timestamp, so
					// both times are logged to millisecond precision.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
					log.debug("sqldictsync done。 start at: " + dateFormat.format(startTime)
							+ "， end at: " + dateFormat.format(endTime) + "。");
					log.debug(s);
					out.flush();
				} else if (type.equals("exportsynclog")) {
					actionType = "导出";
					String clientId = request.getParameter("clientId");
					String isExport = request.getParameter("isExport");

					log.debug("exportsynclog[isExport:" + isExport
							+ ",clientId:" + clientId + "]");
					if ("true".equals(isExport)) {
						// The export is written in full to a temp file first, then copied to the
						// response; deleteOnExit and the delete in finally both remove it.
						tmpFile = File.createTempFile("dictsynclog", "tmp");
						tmpFile.deleteOnExit();

						fos = new FileOutputStream(tmpFile);
						new SyncResources().exportLog(fos, clientId, isExport);
						fos.close();

						response.setHeader("Content-Disposition",
								"attachment;filename=dict_sync_log.xls");
						fis = new FileInputStream(tmpFile);
						byte[] buff = new byte[4096];
						int readed;
						// read returns -1 at end of stream, which ends the loop; each pass copies
						// at most 4096 bytes.
						while ((readed = fis.read(buff)) > 0) {
							oos.write(buff, 0, readed);
						}
						fis.close();
					} else {
						// For any isExport other than "true", exportLog gets no stream, and the
						// response body stays empty before the stream is closed.
						new SyncResources().exportLog(null, clientId, isExport);
					}
					oos.close();
				} else {
					throw new IllegalArgumentException("错误的类型");
				}
			} else {
				// Multipart bodies are parsed into form items; only items named "type" and "file"
				// are used.
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				// 使用ServletFileUpload解析器解析上传的数据，解析结果返回一个List<FileItem>集合，每一个FileItem对应一个Form表单的输入项
				List<FileItem> itemList = upload.parseRequest(request);

				String type = null;
				FileItem file = null;

				// If a field name repeats, the last item wins; items with other names are ignored.
				for (FileItem item : itemList) {
					String fieldName = item.getFieldName();
					if (fieldName.equals("type")) {
						type = item.getString();
					} else if (fieldName.equals("file")) {
						file = item;
					}
				}

				// A missing type field gives a NullPointerException here, a wrong type gives
				// "错误的类型", and a missing file gives "错误的参数".
				if (!type.equals("filedictsync")) {
					throw new IllegalArgumentException("错误的类型");
				} else if (file == null) {
					throw new IllegalArgumentException("错误的参数");
				}

				log.debug("filedictsync[" + file.getFieldName() + "]");
				String clientId = new SyncResources().synchronize(file
						.getInputStream());

				response.setContentType("text/html; charset=UTF-8");
				PrintWriter out = new PrintWriter(oos);
				StringBuffer sb = new StringBuffer();
				sb.append("<script>");
				// Unlike the non-multipart branch, the callback is looked up on parent.dialog.
				sb.append("  if(parent.dialog.onSyncDone){");
				sb.append("    parent.dialog.onSyncDone('").append(clientId)
						.append("');");
				sb.append("  }");
				sb.append("</script>");
				out.println(sb.toString());
				out.flush();
			}
			// Commit runs only when the chosen branch finishes without throwing.
			CatalogTreeModule.getInstance().getDaoModule().doCommit();
		} catch (Exception ex) {
			log.error("Sync Error", ex);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");

			// A BOFException keeps its message plus its detail after a space; any other exception
			// uses toString, e.g. "java.lang.IllegalArgumentException: 错误的类型".
			String msg = ex.getMessage();
			if (ex instanceof BOFException) {
				String detail = ((BOFException) ex).getDetail();
				if (detail != null) {
					msg += " " + detail;
				}
			} else {
				msg = ex.toString();
			}
			if (msg != null) {
				// Escapes the message for a single-quoted JavaScript string: backslashes are
				// doubled, quotes, LF and CR each get a backslash before them, and "<" becomes
				// \x3c.
				msg = msg.replace("\\", "\\\\").replaceAll("('|\n|\r)", "\\\\$0")
						.replace("<", "\\x3c");
			}
			// The embedded "', '" splits the text into two arguments once it is wrapped in quotes
			// below, e.g. cbFn('同步失败：msg', '同步失败').
			String info = actionType + "失败：" + msg + "', '" + actionType
					+ "失败";

			StringBuffer sb = new StringBuffer();
			sb.append("<script>\n");
			// The callback and alert are taken from parent.dialog when it exists, and from parent
			// otherwise.
			sb.append("  var owner = parent.dialog || parent;\n");
			sb.append("  var cbFn = owner.onError;\n");
			sb.append("  if (cbFn) {\n");
			sb.append("    cbFn('").append(info).append("');\n");
			sb.append("  } else {\n");
			sb.append("    owner.alert('").append(info).append("');\n");
			sb.append("  }\n");
			sb.append("</script>");
			info = sb.toString();
			log.debug(info);
			oos.write(info.getBytes("UTF-8"));
			return;
		} finally {
			// Runs on every exit, including after the commit and after the error reply.
			CatalogTreeModule.getInstance().getDaoModule().doRollback();
			if (fos != null) {
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}
}
