/*
 * Receives a multipart upload of a conversion-rule text file, splits each line at its first comma
 * into a value and display pair, and writes the pairs back as a JSON array inside a script that
 * calls getLoadResult on the enclosing frame element. The form parts are read first, then the file
 * is decoded as UTF-8 and the upload items are deleted, and only then are the lines parsed. Any
 * exception becomes a script that passes a failure message to the parent page's dialog callback,
 * or to alert when there is no callback. A request that is not multipart gets an empty response.
 */
package com.galtanor.client.transformrule;

import bof.BOFException;
import net.sf.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class LoadTransformRuleServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(LoadTransformRuleServlet.class);
	
	private static boolean isRestoring=false;
	
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		// Taken before the try so the success path and the catch both write to the same stream.
		ServletOutputStream oos = response.getOutputStream();
		
		File tmpFile = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		
		String actionType=null;
		boolean deleteFile=true;
		
		try{
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			
			// Set before parsing, so a failure anywhere in the upload still gets this action name
			// in front of its message.
			actionType = "批量导入转换规则";
			if(isMultipart){
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				
				List<FileItem> itemList = upload.parseRequest(request);
				String type=null;
				
				FileItem file=null;
				Map<String, String> pathMap = new HashMap<String, String>();
				Map<String, String> aliasMap = new HashMap<String, String>();
				
				String strDatasourceConfig="";
				String filePath="";
				// Each part is routed by its field name, and parts with any other name are
				// ignored; a repeated name overwrites the earlier value.
				for(FileItem item : itemList){
					String fieldName = item.getFieldName();
					if(fieldName.equals("type")){
						type = item.getString();
						continue;
					}
					
					if(fieldName.equals("file")){
						file = item;
						continue;
					}
					if(fieldName.startsWith("ID_")){
						// The prefix is stripped for the key, so a part named ID_abc with value x
						// is stored as abc -> x.
						pathMap.put(fieldName.substring("ID_".length()), item.getString("UTF-8"));
						continue;
					}
					if(fieldName.startsWith("ALIAS_")){
						aliasMap.put(fieldName.substring("ALIAS_".length()), item.getString("UTF-8"));
						continue;
					}
					if(fieldName.equals("datasourceConfig")){
						strDatasourceConfig = item.getString("UTF-8");
						continue;
					}
					if(fieldName.equals("path")){
						filePath = item.getString("UTF-8");
						continue;
	
					}
				}
				// Only "loadTransformRule" is accepted; any other type reaches the
				// IllegalArgumentException and so the error script.
				if(type.equals("loadTransformRule")){
					
					StringBuffer transformString =  new StringBuffer();
					InputStreamReader inputStreamReader =  new InputStreamReader(file.getInputStream(), "UTF-8");
					char buff[] = new char[1024];
					int resLen = 0;
					
					try{
					// Reads in 1024-char chunks until read returns -1, so the whole file is held
					// in memory before any line is parsed.
					while (resLen != -1) {
						resLen = inputStreamReader.read(buff, 0, 1024);
						if (resLen != -1)
							transformString.append(buff, 0, resLen);
					}
					}finally{
						inputStreamReader.close();
						// Runs even when reading fails, so the upload items' storage is always
						// released; parsing later works only on the in-memory copy.
						for(FileItem item : itemList) item.delete();
					}

					JSONArray resultArray = new JSONArray();
					
					BufferedReader buffReader = new BufferedReader(new StringReader(transformString.toString()));
					String line = buffReader.readLine();
					try{
					while(line != null){
						int pos=line.indexOf(",");
						// Lines with no comma, or with a comma in the first position, are skipped;
						// "01,North" gives ["01","North"] and "a,b,c" gives ["a","b,c"].
						if(pos>0){
						String realValue = line.substring(0, pos);
						String disValue = line.substring(pos+1);

						JSONArray oneList = new JSONArray();
						
						oneList.put(realValue);
						oneList.put(disValue);
						resultArray.put(oneList);
						 }
						line = buffReader.readLine();
					}
					}catch(Exception e){
						e.printStackTrace();
					}
					
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
	
					String json = resultArray.toString().replaceAll("[\\\\']", "\\\\$0").replace("<", "\\u003c");
					out.println("<script>window.frameElement.getLoadResult('" + json + "');</script>");
					out.flush();
	
				}else{
					throw new IllegalArgumentException("错误的类型");//$NON-NLS-1$
				}
			}
		}catch(Exception e){
		
			// Blanks Content-Disposition and resets the content type so the error script is
			// returned as an HTML page.
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
		
			String msg = e.getMessage();
			if(e instanceof BOFException){
				String detail = ((BOFException)e).getDetail();
				if(detail != null) msg = msg + " " + detail;
			}
			// Quotes and newlines get a backslash in front, and < is replaced as on the success
			// path; a null message is left as is and shows as "null" after string concatenation.
			if(msg != null) msg = msg.replaceAll("('|\n)", "\\\\$0").replace("<", "\\u003c");
			String info = actionType + "失败："+  msg;
			StringBuffer sb = new StringBuffer();
			sb.append("<script>");
			sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
			sb.append("    parent.dialog.callbackHandler('" + info + "');");
			sb.append("  }else{");
			sb.append("    parent.alert('" + info + "');");
			sb.append("  }");
			sb.append("</script>");
			info = sb.toString();
			oos.write(info.getBytes("UTF-8"));
			
			return;
		}finally{
			if(fos != null) fos.close();
			if(fis != null) fis.close();
			
			if(tmpFile != null && deleteFile) tmpFile.delete();
		}
	}
}
