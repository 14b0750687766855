/*
 * Base class for servlet filters. It stores the FilterConfig and hands init, destroy and each
 * request to subclass hooks, with the request and response cast to their HTTP types. Exceptions
 * thrown from the request hook, other than IOException, ServletException and runtime exceptions,
 * are wrapped in ServletException, while doInit has every exception wrapped. Helper methods test
 * whether a request is an include and whether the client accepts an encoding.
 */
package com.galtanor.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP过滤器的基类：保存过滤器配置，把请求和响应转为HTTP类型交给子类，子类抛出的其他异常包装为 ServletException。
 */
public abstract class Filter implements javax.servlet.Filter {
	protected FilterConfig filterConfig;

	public final void init(FilterConfig filterConfig) throws ServletException {
		// Stored before doInit runs, so the hook can read the configuration.
		this.filterConfig = filterConfig;
		try {
			doInit();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public final void destroy() {
		doDestroy();
	}

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			// A non-HTTP request fails the cast with ClassCastException, which is a runtime
			// exception and is rethrown unchanged below.
			doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected abstract void doInit() throws Exception;

	protected abstract void doDestroy();

	protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws Exception;

	/**
	 * 请求是否是其他请求中 include 的。
	 */
	protected boolean isIncluded(HttpServletRequest request) {
		return request.getAttribute("javax.servlet.include.request_uri") != null;
	}

	/**
	 * 客户端是否接受该内容编码（Accept-Encoding 请求头）。
	 */
	protected boolean acceptsEncoding(HttpServletRequest request, String name) {
		String header = request.getHeader("Accept-Encoding");
		// This is a substring test, so a header such as "gzip, deflate" matches gzip.
		return header != null && header.indexOf(name) != -1;
	}

	protected boolean acceptsGzipEncoding(HttpServletRequest request) {
		return acceptsEncoding(request, "gzip");
	}
}
