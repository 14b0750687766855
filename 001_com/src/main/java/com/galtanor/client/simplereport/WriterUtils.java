package com.galtanor.client.simplereport;

/**
 * 生成HTML时修改标签属性和样式声明的工具。
 */
public class WriterUtils {

	/**
	 * 在HTML开始标签中设置属性 attr='value'：已有该属性（不分大小写，带引号、不带引号或只有属性名）时替换，
	 * 否则加在标签的结束符之前。
	 */
	public static String setAttributeValue(String startTag, String attr, String value) {
		String newAttr = attr + "='" + value + "'";
		int len = startTag.length();
		int i = 1;
		while (i < len && !Character.isWhitespace(startTag.charAt(i)) && startTag.charAt(i) != '>') {
			i++;
		}
		while (true) {
			while (i < len && Character.isWhitespace(startTag.charAt(i))) {
				i++;
			}
			if (i >= len || startTag.charAt(i) == '>' || startTag.startsWith("/>", i)) {
				break;
			}
			int start = i;
			while (i < len && !Character.isWhitespace(startTag.charAt(i)) && "=>".indexOf(startTag.charAt(i)) < 0) {
				i++;
			}
			String name = startTag.substring(start, i);
			int j = i;
			while (j < len && Character.isWhitespace(startTag.charAt(j))) {
				j++;
			}
			if (j < len && startTag.charAt(j) == '=') {
				j++;
				while (j < len && Character.isWhitespace(startTag.charAt(j))) {
					j++;
				}
				if (j < len && (startTag.charAt(j) == '\'' || startTag.charAt(j) == '"')) {
					int close = startTag.indexOf(startTag.charAt(j), j + 1);
					j = close < 0 ? len : close + 1;
				} else {
					while (j < len && !Character.isWhitespace(startTag.charAt(j)) && startTag.charAt(j) != '>') {
						j++;
					}
				}
				i = j;
			} else if (name.length() == 0) {
				i++;
				continue;
			}
			if (name.equalsIgnoreCase(attr)) {
				return startTag.substring(0, start) + newAttr + startTag.substring(i);
			}
		}
		return startTag.substring(0, i) + (i > 0 && Character.isWhitespace(startTag.charAt(i - 1)) ? "" : " ")
				+ newAttr + startTag.substring(i);
	}

	/**
	 * 在CSS声明串中设置 prop:value：已有该属性时替换，否则追加；value 为null或空串时删除该属性。
	 * 结果形如 "width:100%;display:none;"。
	 */
	public static String setStyleValue(String style, String prop, String value) {
		StringBuilder result = new StringBuilder();
		boolean set = false;
		boolean remove = value == null || value.trim().length() == 0;
		if (style != null) {
			for (String decl : style.split(";")) {
				int colon = decl.indexOf(':');
				if (decl.trim().length() == 0) {
					continue;
				}
				String name = colon < 0 ? decl.trim() : decl.substring(0, colon).trim();
				String val = colon < 0 ? "" : decl.substring(colon + 1).trim();
				if (name.equalsIgnoreCase(prop)) {
					if (remove || set) {
						continue;
					}
					val = value.trim();
					set = true;
				}
				result.append(name).append(':').append(val).append(';');
			}
		}
		if (!set && !remove) {
			result.append(prop).append(':').append(value.trim()).append(';');
		}
		return result.toString();
	}
}
