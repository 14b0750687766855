/*
 * Serves a business view's Excel template as an .xls attachment on POST. The view comes from
 * session state under the bvClientId parameter, and its alias, or a default name, becomes the file
 * name after an optional charset conversion. The template is parsed with POI's HSSFWorkbook and
 * written out. The state module brackets each request with doStartRequest and doEndRequest, and
 * any failure is returned as a script that raises an alert in the parent frame.
 */
package com.galtanor.util;

import bof.BOFException;
import bof.framework.IRequestListener;
import bof.oltp.GaltaNorModule;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.metadata.BusinessViewBO;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DownloadExcelServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(DownloadExcelServlet.class);

	/**
	 * Charset names read from the From-Encoding and To-Encoding init parameters; when either is
	 * null or empty, doPost uses the platform default charset for that step.
	 */
	private String fromEncoding;
	private String toEncoding;

	/**
	 * 从初始化参数读取文件名编码转换所用的源编码和目标编码。
	 */
	public void init(ServletConfig config) throws ServletException {
		this.fromEncoding = config.getInitParameter("From-Encoding");
		this.toEncoding = config.getInitParameter("To-Encoding");
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Fetched before the try block so the error handlers can write the alert script to the
		// same stream.
		ServletOutputStream oos = response.getOutputStream();
		IRequestListener requestListener = (IRequestListener) GaltaNorModule.getInstance().getStateModule();
		// Paired with doEndRequest in the finally block, so the end call runs however the try
		// block exits.
		requestListener.doStartRequest(request);
		try
		{		
			// Must be set before any parameter is read so that bvClientId is decoded as UTF-8.
			request.setCharacterEncoding("UTF-8");
			if(GaltaNorModule.getInstance().getStateModule().getCurrentUser()==null)
				throw new BOFException(GaltaNorErrorCode.CLIENT_USER_NOT_LOGIN);
			String bvClientId = request.getParameter("bvClientId");
			BusinessViewBO bvBO =(BusinessViewBO)GaltaNorModule.getInstance().getStateModule().getSessionAttribute(bvClientId);
			
			if (bvBO == null)
				throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_VIEW_DELETED);
			String name = bvBO.getAlias();
			if( StringUtil.isNullOrEmpty(name) )
				name = "可视化查询模板";

			// Encodes the name in fromEncoding and decodes the bytes as toEncoding; for example,
			// encoding as UTF-8 and decoding as ISO-8859-1 turns each non-ASCII character into
			// several one-byte characters for the header.
			byte[] buff = (StringUtil.isNullOrEmpty(fromEncoding) ? name.getBytes() : name.getBytes(fromEncoding));
			name = (StringUtil.isNullOrEmpty(toEncoding) ? new String(buff) : new String(buff,toEncoding));
			response.setHeader("Content-Disposition", "attachment;filename=" + name + ".xls");
			
			InputStream excelTemplateStream = bvBO.getExcelTemplate();
			if(excelTemplateStream != null)
			{
				// When the view has no template, nothing is written and the response carries only
				// the attachment header.
				HSSFWorkbook wb = new HSSFWorkbook(excelTemplateStream );
				wb.write(oos);
				oos.close();
			}
			response.flushBuffer();
		}catch(BOFException e){
			log.error("Error in download", e);
			// The attachment header is blanked and the type switched to HTML, so the browser runs
			// the alert script instead of saving a file.
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			oos.write(("<script>parent.alert('下载失败："
					+ e.getMsg() + "', '下载失败');</script>").getBytes("UTF-8"));
			return;
		}catch(Exception e){
			log.error("Error in download", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			oos.write(("<script>parent.alert('下载失败："
					+ e.getMessage()
					+ "', '下载失败');</script>").getBytes("UTF-8"));
			return;
		}catch(NoClassDefFoundError e)
		{
			// NoClassDefFoundError is an Error, so the Exception handler above does not catch it,
			// and it gets its own message.
			log.error("Error in download", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			oos.write(("<script>parent.alert('下载失败，可能是所需要的类未找到："
					+ e.getMessage()
					+ "', '下载失败');</script>").getBytes("UTF-8"));
			return;
		}finally{
			requestListener.doEndRequest(request);
		}		
	}
}
