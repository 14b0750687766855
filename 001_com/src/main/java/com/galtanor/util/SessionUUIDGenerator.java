/*
 * Short ids come from a shared atomic counter printed in base 36. Field and table aliases come
 * from a string hash, so the same id always yields the same alias.
 */
package com.galtanor.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成SQL中使用的临时标识：内存表名、派生表别名、表别名和字段列别名。
 * 所有标识只含字母、数字和下划线，长度不超过15个字符。
 */
public class SessionUUIDGenerator {
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	/**
	 * 进程内唯一的短标识（大写字母与数字）。
	 */
	public static String generateShortId() {
		return Long.toString(counter.incrementAndGet(), 36).toUpperCase();
	}

	/**
	 * 字段的列别名：同一字段ID总得到同一别名。
	 */
	public static String buildFieldTempID(String fieldId) {
		return "F_" + hash(fieldId);
	}

	/**
	 * 表在SQL中的别名：同一表ID总得到同一别名。
	 */
	public static String buildTableTempID(String tableId) {
		return "T_" + hash(tableId);
	}

	private static String hash(String id) {
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < id.length(); i++) {
			h ^= id.charAt(i);
			h *= 0x100000001b3L;
		}
		// Masking the sign bit keeps the base-36 text to at most 13 characters, or 15 with its
		// prefix.
		return Long.toString(h & Long.MAX_VALUE, 36).toUpperCase();
	}
}
