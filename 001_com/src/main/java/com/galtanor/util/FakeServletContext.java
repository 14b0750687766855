/*
 * Provides a ServletContext that needs no servlet container. Attributes and init parameters live
 * in two HashMaps, and resources are files under resourceBasePath plus /src/web, except for two
 * WEB-INF config paths that are redirected to the classpath root. Methods that need a real
 * container throw UnsupportedOperationException, including dispatchers, MIME types, servlet lookup
 * and the context path. The Servlet API version is fixed at 2.4, and init parameters exist only
 * once addInitParameter has been called.
 */
package com.galtanor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * 模拟的ServletContext，资源从resourceBasePath下的src/web目录读取。
 */
public class FakeServletContext implements ServletContext
{
	private static final Logger log = Logger.getLogger(FakeServletContext.class);
	/** The servlet context attributes */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	/** The init parameters for this context */
	private final Map<String, String> initParameters = new HashMap<String, String>();
	/** The servlet context name */
	private String servletContextName = "FakeServletContext";
	/** The resource base path */
	private String resourceBasePath;

	/**
	 * Create an instance with the default resourceBasePath.
	 */
	public FakeServletContext()
	{
		this("");
	}

	/**
	 * Create an instance with the given resourceBasePath.
	 * @param resourceBasePath the resource base path
	 */
	public FakeServletContext(String resourceBasePath)
	{
		// A null base becomes the empty string, so resource paths then become absolute paths
		// starting with /src/web.
		this.resourceBasePath = (resourceBasePath != null ? resourceBasePath : "");

		// Use JVM temp dir as ServletContext temp dir.
		String tempDir = System.getProperty("java.io.tmpdir");
		if (tempDir != null)
		{
			// Exposes the JVM temp directory as a File under the standard
			// javax.servlet.context.tempdir attribute.
			this.attributes.put("javax.servlet.context.tempdir", new File(tempDir));
		}
	}

	// ---------------------------------------------------------------------
	// Implementation of ServletContext
	// ---------------------------------------------------------------------

	@Override
	public Object getAttribute(String name)
	{
		return this.attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames()
	{
		return Collections.enumeration(this.attributes.keySet());
	}

	@Override
	public ServletContext getContext(String path)
	{
		throw new UnsupportedOperationException("getContext");
	}

	@Override
	public String getInitParameter(String name)
	{
		return this.initParameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames()
	{
		return Collections.enumeration(this.initParameters.keySet());
	}

	@Override
	public int getMajorVersion()
	{
		// Together with getMinorVersion this reports Servlet API 2.4.
		return 2;
	}

	@Override
	public String getMimeType(String filePath)
	{
		throw new UnsupportedOperationException("getMimeType");
	}

	@Override
	public int getMinorVersion()
	{
		return 4;
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String path)
	{
		throw new UnsupportedOperationException("getNamedDispatcher");
	}

	@Override
	public String getRealPath(String path)
	{
		// Delegates to getResourceLocation, so the result is a path string built from
		// resourceBasePath that need not exist on disk.
		return getResourceLocation(path);
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path)
	{
		throw new UnsupportedOperationException("getRequestDispatcher");
	}

	@Override
	public Set<String> getResourcePaths(String path)
	{
		throw new UnsupportedOperationException("getResourcePaths");
	}

	@Override
	public String getServerInfo()
	{
		return "FakeServletContext";
	}

	@Deprecated
	@Override
	public Servlet getServlet(String name) throws ServletException
	{
		throw new UnsupportedOperationException("getServlet");
	}

	@Override
	public String getServletContextName()
	{
		return this.servletContextName;
	}

	@Deprecated
	@Override
	public Enumeration<String> getServletNames()
	{
		throw new UnsupportedOperationException("getServletNames");
	}

	@Deprecated
	@SuppressWarnings("rawtypes")
	@Override
	public Enumeration<HttpServlet> getServlets()
	{
		throw new UnsupportedOperationException("getServlets");
	}

	@Override
	public void log(String message)
	{
		FakeServletContext.log.info(message);
	}

	@Deprecated
	@Override
	public void log(Exception ex, String message)
	{
		FakeServletContext.log.warn(message, ex);
	}

	@Override
	public void log(String message, Throwable ex)
	{
		FakeServletContext.log.warn(message, ex);
	}

	@Override
	public void removeAttribute(String name)
	{
		this.attributes.remove(name);
	}

	@Override
	public void setAttribute(String name, Object value)
	{
		// A null value removes the attribute, following the ServletContext.setAttribute contract.
		if (value != null)
		{
			this.attributes.put(name, value);
		}
		else
		{
			this.attributes.remove(name);
		}
	}

	@Override
	public URL getResource(String path) throws MalformedURLException
	{

		// These two config paths are resolved from the classpath root, not the file system, and
		// the URL is null if the classpath lacks the resource.
		if (path.equals("/WEB-INF/bof-config.xml"))
			return FakeServletContext.class.getResource("/bof-config.xml");

		if (path.equals("/WEB-INF/LT-License.xml"))
			return FakeServletContext.class.getResource("/LT-License.xml");
		// Any other path becomes a file URL under resourceBasePath/src/web whether or not the file
		// exists; for example, base /proj and path /js/a.js give /proj/src/web/js/a.js.
		return new File(this.resourceBasePath + "/src/web" + path).toURL();
	}

	@Override
	public InputStream getResourceAsStream(String path)
	{
		// The same two classpath redirects as in getResource, so both methods agree on these
		// paths.
		if (path.equals("/WEB-INF/bof-config.xml"))
			return FakeServletContext.class.getResourceAsStream("/bof-config.xml");

		if (path.equals("/WEB-INF/LT-License.xml"))
			return FakeServletContext.class.getResourceAsStream("/LT-License.xml");
		try
		{
			String newPath = this.resourceBasePath + "/src/web" + path;
			final File f = new File(newPath);
			FakeServletContext.log.debug("Resource path: " + newPath + ". exists: " + f.exists());
			// Unlike getResource, a missing file yields null here instead of a location.
			if (!f.exists())
				return null;
			// The caller receives an open file stream and must close it.
			return new FileInputStream(f);
		}
		catch (Exception ex)
		{
			// Checked failures are rethrown unchecked because this interface method declares no
			// exceptions.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Return the location on disk for the given path.
	 * @param path the path of the resource to find the location for
	 * @return the transformed location, using the configured resource base path
	 */
	protected String getResourceLocation(String path)
	{
		String output = path;
		// A missing leading slash is added, so img/a.png and /img/a.png resolve to the same place.
		if (!output.startsWith("/"))
			output = "/" + output;
		// Falls back to resourceBasePath itself when it has no src/web directory; for example,
		// base /proj without src/web maps /img/a.png to /proj/img/a.png. getResource always
		// inserts /src/web.
		if (new File(this.resourceBasePath + "/src/web").exists())
			output = this.resourceBasePath + "/src/web" + output;
		else
			output = this.resourceBasePath + output;
		return output;
	}

	/**
	 * Add the given init parameter, overriding any existing parameter with the same name.
	 * @param name the name of the init parameter
	 * @param value the value of the init parameter
	 */
	public void addInitParameter(String name, String value)
	{
		this.initParameters.put(name, value);
	}

	/**
	 * Set the ServletContext name.
	 */
	public void setServletContextName(String servletContextName)
	{
		this.servletContextName = servletContextName;
	}

	@Override
	public String getContextPath()
	{
		throw new UnsupportedOperationException("getContextPath");
	}

}
