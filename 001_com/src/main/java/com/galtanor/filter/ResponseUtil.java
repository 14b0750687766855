/*
 * Static checks and a header setter used when sending gzip-compressed responses.
 */
package com.galtanor.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 压缩响应时使用的工具。
 */
public class ResponseUtil {
	/**
	 * 空内容经 gzip 压缩后的字节数。
	 */
	private static final int EMPTY_GZIPPED_CONTENT_SIZE = 20;

	/**
	 * 压缩后的内容是否只是空内容的压缩结果，此时应发送空的响应体。
	 */
	public static boolean shouldGzippedBodyBeZero(byte[] compressedBytes, HttpServletRequest request) {
		// The decision rests on the byte length alone; the request argument is not read.
		return compressedBytes.length == EMPTY_GZIPPED_CONTENT_SIZE;
	}

	/**
	 * 状态码为 204 或 304 的响应不能带响应体。
	 */
	public static boolean shouldBodyBeZero(HttpServletRequest request, int status) {
		// For example, status 304 gives true and status 200 gives false; the request argument is
		// not read.
		return status == HttpServletResponse.SC_NO_CONTENT || status == HttpServletResponse.SC_NOT_MODIFIED;
	}

	public static void addGzipHeader(HttpServletResponse response) {
		response.setHeader("Content-Encoding", "gzip");
	}
}
