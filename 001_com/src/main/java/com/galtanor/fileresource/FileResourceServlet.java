/*
 * Handles file resource requests, choosing the work from the op parameter. CREATE and EDIT parse a
 * multipart upload, pick a tree icon from the file extension, update the catalog tree, and store
 * the file as MIME Base64 text in t_fileresource. Any other op streams the stored file back,
 * inline for OPEN and as an attachment otherwise. Every request binds its session and request to
 * the state module, uses one DAO connection, logs the operation and then commits. CREATE, EDIT and
 * every failure answer with a small HTML script that reports the outcome to the parent window's
 * dialog callback or, failing that, to an alert.
 */
package com.galtanor.fileresource;

import bof.BOFException;
import bof.catalogtree.CatalogTreeErrorCode;
import bof.catalogtree.CatalogTreeModule;
import bof.oltp.GaltaNorModule;
import bof.repository.IDAOModule;
import bof.repository.StringClobType;
import bof.util.StringUtil;

import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.OperationType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * Holds no per-request state; only the two encoding names read once in init are kept between
 * requests.
 */
public class FileResourceServlet extends HttpServlet {

	private final Logger log = Logger.getLogger(FileResourceServlet.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Optional init parameters; when set, the download file name is re-encoded from fromEncoding
	 * bytes into a toEncoding string before it goes into Content-Disposition.
	 */
	private String fromEncoding;
	private String toEncoding;
	
	public void init(ServletConfig config) throws ServletException {
		fromEncoding = config.getInitParameter("From-Encoding");
		toEncoding = config.getInitParameter("To-Encoding");
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String opType = request.getParameter("op");
		
		// Bound first, so module calls made later in this request run against this session and
		// request.
		GaltaNorModule.getInstance().getStateModule().setSession(request.getSession());
		GaltaNorModule.getInstance().getStateModule().setRequest(request);

		IDAOModule idaom = GaltaNorModule.getInstance().getDaoModule();
		// One connection serves every statement below and is committed through idaom once the work
		// succeeds.
		Connection conn = idaom.getConnection();
		PreparedStatement pStat = null;

		// Converts between the Base64 content string and the c_content column, both on insert or
		// update and on read.
		StringClobType sct = new StringClobType();

		OperationType actionType = null;
		String resID = null;
		String resName = null;
		String resAlias = null;
		String resDesc = null;
		String resImage = null;
		String resSetting = null;
		String pResID = null;
		String type = null;
		
		FileItem file = null;
		String orgFileName = null;
		
		try {
			// CREATE parses the form, stores a new row, and adds a tree node unless the form
			// already carries _resID.
			if ("CREATE".equals(opType)) {
				actionType = OperationType.FILE_RESOURCE_CREATE;
				
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				// Field headers and uploaded file names are decoded as UTF-8.
				upload.setHeaderEncoding("UTF-8");
				
				List<FileItem> itemList = upload
						.parseRequest(request);
				// 依次循环，处理每个上传的文件。
				for (FileItem item : itemList) {
					// Form fields map to locals by name; unknown names are ignored, and a repeated
					// name keeps its last value.
					String fieldName = item.getFieldName();
					
					if (fieldName.equals("_fileName")) {
						resName = item.getString("UTF-8");
					} else if (fieldName.equals("_fileAlias")) {
						resAlias = item.getString("UTF-8");
					} else if (fieldName.equals("_file")) {
						file = item;
						String fileName = item.getName();
						// The extension is the text after the last dot, so report.final.XLSX gives
						// XLSX; with no dot, lastIndexOf returns -1 and the whole name is used.
						type = fileName.substring(fileName.lastIndexOf(".") + 1);
						// Only the server's File.separator is cut at, so on a server using '/' a
						// name sent as dir\a.pdf is kept whole.
						orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
					} else if (fieldName.equals("_fileDesc")) {
						resDesc = item.getString("UTF-8");
					} else if (fieldName.equals("_fileImage")) {
						resImage = item.getString("UTF-8");
					} else if (fieldName.equals("_currentWindowv")) {
						resSetting = item.getString("UTF-8");
					} else if (fieldName.equals("_resID")) {
						resID = item.getString("UTF-8");
					} else if (fieldName.equals("_pResID")) {
						pResID = item.getString("UTF-8");
					}
				}

				// A non-empty _fileImage from the form wins; otherwise the icon follows the
				// extension, ignoring case, and falls back to UNKNOWN_FILE_TYPE.gif.
				if (StringUtil.isNullOrEmpty(resImage)) {
					// 设置文件标示
					if ("doc".equalsIgnoreCase(type)
							|| "docx".equalsIgnoreCase(type)) {
						resImage = "WORD.gif";
					} else if ("xls".equalsIgnoreCase(type)
							|| "xlsx".equalsIgnoreCase(type)
							|| "xlt".equalsIgnoreCase(type)
							|| "csv".equalsIgnoreCase(type)) {
						resImage = "EXCEL.gif";
					} else if ("ppt".equalsIgnoreCase(type)
							|| "pptx".equalsIgnoreCase(type)) {
						resImage = "PPT.gif";
					} else if ("pdf".equalsIgnoreCase(type)) {
						resImage = "PDF.gif";
					} else if ("txt".equalsIgnoreCase(type)) {
						resImage = "TXT.gif";
					} else if ("zip".equalsIgnoreCase(type)) {
						resImage = "ZIP.gif";
					} else if ("rar".equalsIgnoreCase(type)) {
						resImage = "RAR.gif";
					} else if ("jpg".equalsIgnoreCase(type)
							|| "gif".equalsIgnoreCase(type)
							|| "bmp".equalsIgnoreCase(type)
							|| "png".equalsIgnoreCase(type)) {
						resImage = "IMG.gif";
					} else {
						resImage = "UNKNOWN_FILE_TYPE.gif";
					}
				}
				
				// 如果不指定相应的ID, 则表示不是导入节点
				if (StringUtil.isNullOrEmpty(resID)) {
					// The returned UUID keys both the new tree node under _pResID and the row
					// inserted below.
					resID = FileResourceBO.getInstance()
							.createFileResourceElement(pResID, resName,resAlias, resDesc, resSetting);
				}
				
				// 更新文件资源分类树图片
				if (!StringUtil.isNullOrEmpty(resImage)) {
					// In CREATE resImage is never empty by this point, so the icon is always
					// written.
					FileResourceBO.getInstance().updateCatalogElementImage(resID, resImage);
				}
				
				// The whole upload is read into memory and MIME Base64-encoded, which breaks it
				// into 76-character lines, so it can be stored as text; if the form had no _file
				// part, file is null and the request ends on the error page.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try (InputStream in = file.getInputStream()) {
					baos.write(Base64.getMimeEncoder().encode(in.readAllBytes()));
				}

				pStat = conn
						.prepareStatement("insert into t_fileresource(c_id, c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname) values (?,?,?,?,?,?,?,?)");
				pStat.setString(1, resID);
				pStat.setString(2, resName);
				pStat.setString(3, resAlias);
				pStat.setString(4, type);
				// Base64 output is plain ASCII, so baos.toString with the default charset yields
				// the encoded text unchanged.
				sct.nullSafeSet(pStat, baos.toString(), 5);
				pStat.setString(6, resDesc);
				pStat.setString(7, resSetting);
				pStat.setString(8, orgFileName);

				pStat.executeUpdate();

				pStat.close();
			} else if ("EDIT".equals(opType)) {
				// EDIT reads the same fields and updates an existing resID: alias, description and
				// setting always, and the icon and file content when a new file arrives.
				actionType = OperationType.FILE_RESOURCE_UPDATE;
				
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				
				List<FileItem> itemList = upload
						.parseRequest(request);
				// 依次循环，处理每个上传的文件。
				for (FileItem item : itemList) {
					String fieldName = item.getFieldName();
					
					if (fieldName.equals("_fileName")) {
						resName = item.getString("UTF-8");
					} else if (fieldName.equals("_fileAlias")) {
						resAlias = item.getString("UTF-8");
					} else if (fieldName.equals("_file")) {
						file = item;
						String fileName = item.getName();
						type = fileName.substring(fileName.lastIndexOf(".") + 1);
						orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
					} else if (fieldName.equals("_fileDesc")) {
						resDesc = item.getString("UTF-8");
					} else if (fieldName.equals("_fileImage")) {
						resImage = item.getString("UTF-8");
					} else if (fieldName.equals("_currentWindowv")) {
						resSetting = item.getString("UTF-8");
					} else if (fieldName.equals("_resID")) {
						resID = item.getString("UTF-8");
					} else if (fieldName.equals("_pResID")) {
						pResID = item.getString("UTF-8");
					}
				}

				// The icon is recomputed only when a new file with a known extension was sent and
				// the current icon is empty or one of the stock icons. For example, replacing a
				// .doc with a .pdf while _fileImage is WORD.gif gives PDF.gif, but a custom
				// logo.png icon is kept. An unknown extension leaves the icon unchanged.
				if(!StringUtil.isNullOrEmpty(orgFileName)) {
					if (("doc".equalsIgnoreCase(type)
							|| "docx".equalsIgnoreCase(type)
							|| "xls".equalsIgnoreCase(type)
							|| "xlsx".equalsIgnoreCase(type)
							|| "xlt".equalsIgnoreCase(type)
							|| "csv".equalsIgnoreCase(type)
							|| "ppt".equalsIgnoreCase(type)
							|| "pptx".equalsIgnoreCase(type)
							|| "pdf".equalsIgnoreCase(type)
							|| "txt".equalsIgnoreCase(type)
							|| "zip".equalsIgnoreCase(type) || "rar".equalsIgnoreCase(type)
							|| "jpg".equalsIgnoreCase(type)
							|| "gif".equalsIgnoreCase(type) || "bmp".equalsIgnoreCase(type) || "png".equalsIgnoreCase(type))
							&& (StringUtil.isNullOrEmpty(resImage) || resImage.equalsIgnoreCase("WORD.gif")
									|| resImage.equalsIgnoreCase("EXCEL.gif") || resImage.equalsIgnoreCase("PPT.gif")
									|| resImage.equalsIgnoreCase("PDF.gif") || resImage.equalsIgnoreCase("TXT.gif")
									|| resImage.equalsIgnoreCase("ZIP.gif") || resImage.equalsIgnoreCase("RAR.gif")
									|| resImage.equalsIgnoreCase("IMG.gif") || resImage.equalsIgnoreCase("UNKNOWN_FILE_TYPE.gif"))) {
						// 设置文件标示
						if ("doc".equalsIgnoreCase(type)
								|| "docx".equalsIgnoreCase(type)) {
							resImage = "WORD.gif";
						} else if ("xls".equalsIgnoreCase(type)
								|| "xlsx".equalsIgnoreCase(type)
								|| "xlt".equalsIgnoreCase(type)
								|| "csv".equalsIgnoreCase(type)) {
							resImage = "EXCEL.gif";
						} else if ("ppt".equalsIgnoreCase(type)
								|| "pptx".equalsIgnoreCase(type)) {
							resImage = "PPT.gif";
						} else if ("pdf".equalsIgnoreCase(type)) {
							resImage = "PDF.gif";
						} else if ("txt".equalsIgnoreCase(type)) {
							resImage = "TXT.gif";
						} else if ("zip".equalsIgnoreCase(type)) {
							resImage = "ZIP.gif";
						} else if ("rar".equalsIgnoreCase(type)) {
							resImage = "RAR.gif";
						} else if ("jpg".equalsIgnoreCase(type)
								|| "gif".equalsIgnoreCase(type)
								|| "bmp".equalsIgnoreCase(type)
								|| "png".equalsIgnoreCase(type)) {
							resImage = "IMG.gif";
						} 
					}
				}
				
				// The check waits until after parsing because resID only comes from the form;
				// without access for "REF" the request stops with NO_PERMISSION before anything is
				// updated.
				if(!CatalogTreeModule.getInstance().isCatalogElementAccessible(
						resID, "REF")){
					throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION);
				}
				
				if(!StringUtil.isNullOrEmpty(resID)) {
					// 更新使用
					FileResourceBO.getInstance().updateResourceElement(resID,resAlias, resDesc);
				}
				
				// 更新文件资源分类树图片
				if (!StringUtil.isNullOrEmpty(resImage)) {
					// Runs whenever the form sent an icon, even if it is unchanged.
					FileResourceBO.getInstance().updateCatalogElementImage(resID, resImage);
				}
				
				// An empty file part counts as no new file; only when bytes are present are type,
				// content and original name replaced.
				if (file.getInputStream().available() > 0) {
					// 如果有文件
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(Base64.getMimeEncoder().encode(file.getInputStream().readAllBytes()));
				
					// Neither update statement sets c_name, so the name given at creation stays.
					pStat = conn.prepareStatement("update t_fileresource"
						+ " set c_alias=?, c_type=?, c_content=?, c_desc=?, c_setting=? , c_orgname=? where c_id = ?");
					pStat.setString(1, resAlias);
					pStat.setString(2, type);
					sct.nullSafeSet(pStat, baos.toString(), 3);
					pStat.setString(4, resDesc);
					pStat.setString(5, resSetting);
					pStat.setString(6, orgFileName);
					pStat.setString(7, resID);
					
					pStat.executeUpdate();
				} else {
					// 如果没有更新文件
					pStat = conn.prepareStatement("update t_fileresource"
							+ " set c_alias=?, c_desc=?, c_setting=? where c_id = ?");
						pStat.setString(1, resAlias);
						pStat.setString(2, resDesc);
						pStat.setString(3, resSetting);
						pStat.setString(4, resID);

						pStat.executeUpdate();
				}

				pStat.close();
				
			} else {
				// name:文件资源,alias:文件资源别名，type:文件后缀名
				resID = request.getParameter("resId");
				// Any op other than CREATE or EDIT, including a missing op, is a read of the resId
				// query parameter; OPEN shows the file inline, and every other value downloads it
				// as an attachment.
				String headerType = "inline";
				
				if ("OPEN".equals(opType)) {
					actionType = OperationType.FILE_RESOURCE_OPEN;
				} else {
					actionType = OperationType.FILE_RESOURCE_DOWNLOAD;
					headerType = "attachment";
				}
				
				// The same "REF" access rule as for EDIT guards reading the file.
				if(!CatalogTreeModule.getInstance().isCatalogElementAccessible(
						resID, "REF")){
					throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION);
				}
				
				pStat = conn.prepareStatement(
						"select c_content,c_name,c_alias,c_type from t_fileresource where c_id = ?");
				pStat.setString(1, resID);
				ResultSet rs = pStat.executeQuery();
				// With no matching row nothing is written to the body, yet the operation is still
				// logged and committed.
				if (rs.next()) {
					String fileStr = (String) sct.nullSafeGet(rs,
							new String[] { "c_content" }, null);
					// 解码获取文件信息
					Base64.Decoder decoder = Base64.getMimeDecoder();
					
					try{
						// The MIME decoder skips the line breaks that the encoder inserted.
						byte[] fileContent = decoder.decode(fileStr);
						
						resName = rs.getString(2);
						resAlias = rs.getString(3);
						String fileType = "." + rs.getString(4);
						// The alias is preferred as the file name, so name report, alias Q1 and
						// type xlsx give filename=Q1.xlsx.
						String name = StringUtil.isNullOrEmpty(resAlias)?resName:resAlias;
						// Each encoding parameter that is empty falls back to the platform
						// default, so with neither set the name passes through unchanged.
						byte[] bbuff = StringUtil.isNullOrEmpty(fromEncoding)?name.getBytes():name.getBytes(fromEncoding);
						name =StringUtil.isNullOrEmpty(toEncoding)? new String(bbuff):new String(bbuff,toEncoding);
						response.setHeader("Content-Disposition", headerType+";filename="
								 +name + fileType);

						// The container is asked with the dotted extension, such as .pdf; a null
						// answer falls back to application/octet-stream.
						String mimeType = request.getSession().getServletContext()
								.getMimeType(fileType);
						if (mimeType == null) {
							mimeType = "application/octet-stream";
						}
						response.setContentType(mimeType + ";charset=UTF-8");
						BufferedOutputStream buff = new BufferedOutputStream(
								response.getOutputStream());
						buff.write(fileContent);
						buff.flush();
						buff.close();

					} catch(Exception e) {
						throw e;
					}
				}
			}
			
			// Logged only after the op's work succeeded, labelled with the alias or, if that is
			// empty, the name.
			OperationLog.getInstance().addOperationLog(
					CatalogElementType.FILE_RESOURCE, resID, StringUtil.isNullOrEmpty(resAlias)?resName:resAlias, null,
					actionType);
			
			// Reached only without an exception; the error path neither commits nor rolls back.
			idaom.doCommit(); 
			CatalogTreeModule.getInstance().getDaoModule().doRollback();
			
			// Reads have already written the file, so only CREATE and EDIT get the HTML result
			// page.
			if ("CREATE".equals(opType) || "EDIT".equals(opType)) {
				// The header is cleared so that the reply is shown as a page and not offered as a
				// file.
				response.setHeader("Content-Disposition", "");
				response.setContentType("text/html; charset=UTF-8");

				// The action's message plus the success suffix is placed inside single quotes in
				// the script without escaping.
				String info = actionType.getMsg() + "成功";

				StringBuffer sb = new StringBuffer();
				sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
				sb.append("<script>");
				sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
				sb.append("    parent.dialog.callbackHandler('"+info+"');");
				sb.append("  }else{");
				sb.append("    parent.alert('"+info+"');");
				sb.append("  }");
				sb.append("</script>");
				
				info = sb.toString();
				
				response.getOutputStream().write(info.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			log.error("FileResourse Error", e);
			// On failure the same kind of script page is sent for every op, replacing any download
			// headers set earlier if nothing has been sent yet.
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");

			String msg = e.getMessage();
			// The BOFException detail, when present, is appended after a space.
			if (e instanceof BOFException) {
				String detail = ((BOFException)e).getDetail();
				
				if (detail != null) {
					msg = msg + " " + detail;
				}
			}
			
			if (msg != null) {
				// Each single quote and newline gets a leading backslash so the quoted JavaScript
				// string stays valid; for example, it's becomes it\'s.
				msg = msg.replaceAll("('|\n)", "\\\\$0");
			}
			
			// The embedded "', '" closes the first string and opens a second, so the callback or
			// alert gets two arguments, as in callbackHandler('X失败：msg', 'X失败'), where X is the
			// action's message.
			String info = actionType.getMsg() + "失败："+ msg + "', '" + actionType.getMsg()
				+ "失败";
			
			StringBuffer sb = new StringBuffer();
			sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
			sb.append("<script>");
			sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
			sb.append("    parent.dialog.callbackHandler('"+info+"');");
			sb.append("  }else{");
			sb.append("    parent.alert('"+info+"');");
			sb.append("  }");
			sb.append("</script>");
			
			info = sb.toString();
			
			response.getOutputStream().write(info.getBytes("UTF-8"));
		} finally {
			// Closes the last prepared statement on every path; the connection itself is not
			// closed here.
			if (pStat != null) {
				try {
					pStat.close();
				} catch (Exception e) {
					log.error("FileResourse Error", e);
				}
			}
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// POST takes the same op dispatch, which the multipart forms of CREATE and EDIT arrive by.
		doGet(req, res);
	}

}
