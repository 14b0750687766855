/*
 * Rejects service calls from sessions with no logged-in user, unless the call is exempt. The
 * target call is named by the className and methodName request parameters. When both are absent
 * and the body has a non-multipart content type, the body is parsed as an ampersand-separated
 * form, and each pair is stored as a request attribute from which the names are then read.
 * needToCheck decides whether a login is required. A failed check writes a JSON error instead of
 * passing the request down the chain.
 */
package com.galtanor.filter;

import bof.BOFException;
import net.sf.json.JSONObject;
import bof.state.IState;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CheckIsLoggedFilter implements javax.servlet.Filter {
	
	private static final Logger log = Logger.getLogger(CheckIsLoggedFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;
		// Must run before any getParameter call, because the servlet API ignores the encoding once
		// parameters have been parsed.
		servletRequest.setCharacterEncoding("UTF-8");
		
		String className = httpRequest.getParameter("className");
		String methodName = httpRequest.getParameter("methodName");
		// Falls back to parsing the body only when neither name came as a parameter and the body
		// has a content type that is not multipart.
		if ((className == null && methodName == null)
				&&
			httpRequest.getContentType() != null
				&&
			!httpRequest.getContentType().startsWith("multipart/form-data;")
			) {
			//尝试读取request.getInputStream()，转换参数
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			InputStream is = httpRequest.getInputStream();
			int readed;
			// Reads until read returns -1, copying only the bytes filled on each pass.
			while(( readed = is.read(buff))>=0){
				baos.write(buff, 0, readed);
			}
			String requestStr = baos.toString("UTF-8");
			// Example: the body className=UserService&methodName=log%69n gives two pairs with
			// values UserService and login; only values are URL-decoded, keys are used as they
			// are.
			String[] requestParams = requestStr.split("\\&");
			for(String param:requestParams){
				int index= param.indexOf('=');
				// skip fragments without a key/value separator (e.g. an empty body)
				if(index < 0){
					continue;
				}
				String key = param.substring(0,index);
				// Only the first '=' splits a pair, so k=a=b stores the value a=b under k.
				String value = param.substring(index+1);
				value = URLDecoder.decode(value, "UTF-8");
				httpRequest.setAttribute(key, value);
			}
			// If the body lacked these keys they stay null, and needToCheck then returns false.
			className = (String)httpRequest.getAttribute("className");
			methodName = (String)httpRequest.getAttribute("methodName");
			log.info("Get parameter 'className' return null. Parse request.getInputStream() result:"+className+"."+methodName);
		}
		
		
		if(needToCheck(className, methodName)){
			JSONObject json = new JSONObject();
			try {
				IState state = (IState)httpRequest.getSession().getAttribute("state");
				// getSession() creates a session when none exists, so a first request has a null
				// state and counts as not logged in.
				boolean isLogged = state !=null  && state.getUser() !=null;
				if(!isLogged){
					// removeSessionInfo is let through without a login and is matched ignoring
					// case.
					if(!"removeSessionInfo".equalsIgnoreCase(methodName)){
						throw new BOFException(GaltaNorErrorCode.CLIENT_USER_NOT_LOGIN);
					}
				}

			} catch (BOFException ce){
				log.error(className+"."+methodName+" error.",ce);
				// The error goes out as JSON with retCode, result, detail and stackTrace, and the
				// early return skips the chain so the service never runs.
				json.put("retCode",ce.getErrorCode().name());
				json.put("result",ce.getMsg());
				json.put("detail",ce.getDetail());
				json.put("stackTrace",ce.getStackTraceInfo());
				httpResponse.setContentType("text/html; charset=UTF-8");
				httpResponse.getOutputStream().write(json.toString().getBytes("UTF-8"));
				return;
			}
		} 
		filterChain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * Returns false for an empty class name, for every method of BIConfigService, and for the
	 * listed methods of the other named services; every other call needs a login. Class names are
	 * compared case-sensitively.
	 */
	private boolean needToCheck(String className, String methodName) {
		if(StringUtil.isNullOrEmpty(className)){
			return false;
		}
		if(className.equals("BIConfigService")){
			return false;
		}
		if (className.equals("UserService")) {
			if (StringUtil.isInArray(methodName, new String[]{"login","loginFor","loginFromDB","logout","isLogged","isLoginAs","checkVersion"})) return false;
		}
		if (className.equals("CompositeService")){
			if (StringUtil.isInArray(methodName, new String[]{"compositeLogin"})) return false;
		}
		if (className.equals("BusinessViewService")){
			if (StringUtil.isInArray(methodName, new String[]{"closeBusinessView"})) return false;
		}
		if (className.equals("DataSourceService")){
			if (StringUtil.isInArray(methodName, new String[]{"clearClientData"})) return false;
		}
		if (className.equals("MDSService")) {
			if (StringUtil.isInArray(methodName, new String[]{"getDefaultEncryptType"})) {
				return false;
			}
		}
		if (className.equals("MDSService")) {
			if (StringUtil.isInArray(methodName, new String[]{"getOAMSURL"})) {
				return false;
			}
		}
		return true;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}
	

}
