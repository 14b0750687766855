/*
 * Provides web-application helpers through an eagerly created singleton: resolving the deployed
 * application name from the ServletContext, reading and writing properties entries whose keys are
 * prefixed with that name, and choosing a user's Locale from the request. The name is cached in a
 * static field, so getConfigKeyName and the property methods reuse it unless getWebAppName is
 * called with forceGet. The property methods open the file on every call and report errors only
 * through the log.
 */
package bof.util;

import bof.CommonConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 常用的传统功能函数接口
 */
public class CommonUtil {
	private static CommonUtil instance = new CommonUtil();

	private static final Logger log = Logger.getLogger(CommonUtil.class);

	private CommonUtil() {
	}

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * Shared by all callers; stays null until a lookup yields at least one path segment.
	 */
	private static String webAppName = null;

	/** 取得当前Web应用程序的名称.
	 * @param scObj ServletContext 对象
	 * @param forceGet 是否强制读取
	 * @return 当前Web应用程序的名称.
	 */
	public String getWebAppName(ServletContext scObj, boolean forceGet) {
		if (webAppName != null && !forceGet)
			return webAppName;
		String[] ss = null;
		if (scObj != null) {
			try {
				// getDeclaredMethod sees only methods declared on the container's concrete class,
				// not inherited ones; any failure falls through to the resource-path lookup.
				Method m = ((Object) scObj).getClass().getDeclaredMethod("getContextPath");
				String s = (String) m.invoke(scObj);
				if (s != null)
					ss = s.split("/");
			} catch (Exception e) {
				log.info("getDeclaredMethod “getContextPath” fail! \n" + e.getMessage());
			}
			if (ss == null) {
				try {
					// Uses the web root's real path; split drops trailing empty strings, so a path
					// ending in "/web/" yields "web".
					ss = scObj.getResource("/").getPath().split("/");
				} catch (Exception e) {
					log.info("getWebAppName fail! \n" + e.getMessage());
				}
			}
		}
		// Takes the last segment, e.g. "/bioffice" splits to ["", "bioffice"] and gives
		// "bioffice", while the root context "" gives "". If both lookups fail, the previously
		// cached value is returned.
		if (ss != null && ss.length > 0)
			webAppName = ss[ss.length - 1];
		return webAppName;
	}

	/** 取得配置文件中的项目的键名.
	 * @param scObj ServletContext 对象
	 * @param keyName 项目的名称
	 * @return 配置文件中的项目的键名.
	 */
	public String getConfigKeyName(ServletContext scObj, String keyName) {
		String appName = getWebAppName(scObj, false);
		// An empty name, as from the root context, is treated as a failed lookup too.
		if (appName == null || "".equals(appName)) {
			appName = "bioffice";
			log.warn("getWebAppName fail, uses default value “" + appName + "”!");
		}
		// Example: app "shop" with key "db.url" gives "shop.db.url"; a null key gives just "shop".
		String suffix = (keyName == null) ? "" : "." + keyName;
		return appName + suffix;
	}

	/** 取得配置文件中的项目的键值.
	 * @param scObj ServletContext 对象
	 * @param propFileName 配置文件名.
	 * @param key 配置项目的名称.
	 * @return 配置文件中的项目的键值.
	 */
	public String getPropConfigValue(ServletContext scObj, String propFileName, String key) {
		String keyName = getConfigKeyName(scObj, key);
		String value = null;
		File file = new File(propFileName);
		// A missing file, or one that fails to load, yields null.
		if (file.isFile()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(fis);
				fis.close();
				value = prop.getProperty(keyName);
			} catch (IOException e) {
				log.warn(e.getMessage());
			} finally {
				if (fis != null)
					try { fis.close(); } catch (IOException e) { log.warn(e.getMessage()); }
			}
		}
		return value;
	}

	/** 设置配置文件中的项目的键值.
	 * @param scObj ServletContext 对象
	 * @param propFileName 配置文件名.
	 * @param key 配置项目的名称.
	 * @param value 配置成的项目的键值名称.
	 */
	public boolean setPropConfigValue(ServletContext scObj, String propFileName, String key, String value) {
		boolean result = true;
		String keyName = getConfigKeyName(scObj, key);
		File file = new File(propFileName);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		Properties prop = new Properties();
		try {
			// Existing entries are loaded first, because store rewrites the whole file and other
			// keys must be kept.
			if (file.isFile()) {
				fis = new FileInputStream(file);
				prop.load(fis);
				fis.close();
			} else
				file.createNewFile();
			// Properties rejects a null value with a NullPointerException, which this method does
			// not catch.
			prop.setProperty(keyName, value);
			fos = new FileOutputStream(file);
			prop.store(fos, null);
			fos.close();
		} catch (IOException e) {
			log.warn(e.getMessage());
			// Only I/O failures make the result false.
			result = false;
		} finally {
			if (fis != null)
				try { fis.close(); } catch (IOException e) { log.warn(e.getMessage()); }
			if (fos != null)
				try { fos.close(); } catch (IOException e) { log.warn(e.getMessage()); }
		}
		return result;
	}

	/** 取得用户的本地化语言.
	 * @param request HttpServletRequest 对象
	 * @return 用户的本地化语言.
	 */
	public Locale getUserLocale(HttpServletRequest request) {
		Locale locale = CommonConfiguration.getInstance().getLocale();
		// Precedence is the "l" request parameter, then the "BOF_Locale" session attribute, then
		// the Accept-Language header; only "en" and "zhCN" are recognized, and any other code
		// keeps the configured default without consulting the header.
		String l = request.getParameter("l");
		if (l == null)
			l = (String) request.getSession().getAttribute("BOF_Locale");
		if (l != null) {
			if (l.equals("en"))
				locale = Locale.ENGLISH;
			else if (l.equals("zhCN"))
				locale = Locale.CHINA;
		} else {
			// "en-" is tested first, so a header "zh-CN,en-US;q=0.8" selects English; a bare "en"
			// without a region matches neither branch.
			String lang = request.getHeader("Accept-Language");
			if (lang != null)
				if (lang.contains("en-"))
					locale = Locale.ENGLISH;
				else if (lang.contains("zh-CN"))
					locale = Locale.CHINA;
		}
		return locale;
	}
	
}
