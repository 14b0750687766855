/*
 * Pulls parts out of dotted resource ids, either by splitting on dots or by swapping a known
 * prefix. The prefix-swapping methods assume their prefix without checking it, and a null id
 * throws.
 */
package com.galtanor.util;

/**
 * 从资源ID中解析信息。ID由点分隔：
 * 基础表 TAB.数据源.模式.表，基础字段 FIELD.数据源.模式.表.字段，
 * 存储过程 PROC.数据源.模式.过程，过程字段 PROCFIELD.数据源.模式.过程.字段，
 * 业务属性 BIZATTR.数据源.主题.属性，业务视图的查询、字段和参数 前缀.视图ID.名称。
 */
public class TableFieldUtil {
	private static final String TABLE_PREFIX = "TAB";
	private static final String FIELD_PREFIX = "FIELD";
	private static final String PROC_PREFIX = "PROC";
	private static final String PROC_FIELD_PREFIX = "PROCFIELD";

	public static String getTableIdByFieldId(String fieldId) {
		// FIELD.ds.s.t.f becomes TAB.ds.s.t: the prefix is dropped by its length and the last
		// segment is cut off.
		return TABLE_PREFIX + fieldId.substring(FIELD_PREFIX.length(), fieldId.lastIndexOf('.'));
	}

	public static String getProcedureIdByFieldId(String fieldId) {
		// PROCFIELD.ds.s.p.f becomes PROC.ds.s.p in the same way.
		return PROC_PREFIX + fieldId.substring(PROC_FIELD_PREFIX.length(), fieldId.lastIndexOf('.'));
	}

	public static String getBusinessViewIdByQueryId(String queryId) {
		return segment(queryId, 1);
	}

	public static String getBusinessViewIdByFieldId(String fieldId) {
		return segment(fieldId, 1);
	}

	public static String getBusinessViewIdByParamId(String paramId) {
		return segment(paramId, 1);
	}

	public static String getThemeNameByBizAttrId(String bizAttrId) {
		// BIZATTR.ds.theme.attr gives theme.
		return segment(bizAttrId, 2);
	}

	/**
	 * 按ID前缀判断字段种类，无法识别的ID按基础字段处理。
	 */
	public static FieldType parseFieldTypeFromID(String fieldId) {
		// The explicit spellings are tried first, then any FieldType whose name equals the prefix,
		// then BASIC_FIELD.
		String prefix = segment(fieldId, 0);
		if ("BizViewCalcField".equals(prefix)) {
			return FieldType.BUSINESSVIEW_CALC_FIELD;
		} else if ("BizViewOutField".equals(prefix)) {
			return FieldType.BUSINESSVIEW_OUTPUT_FIELD;
		} else if ("BIZATTR".equals(prefix)) {
			return FieldType.BUSINESS_ATTRIBUTE;
		} else if (PROC_FIELD_PREFIX.equals(prefix)) {
			return FieldType.PROC_FIELD;
		} else if ("CALCFIELD".equals(prefix)) {
			return FieldType.CALC_FIELD;
		}
		for (FieldType type : FieldType.values()) {
			if (type.name().equals(prefix)) {
				return type;
			}
		}
		return FieldType.BASIC_FIELD;
	}

	/**
	 * 业务视图参数的种类，不是业务视图参数时返回null。
	 */
	public static ParameterType getParamTypeByParamId(String paramId) {
		if (paramId.startsWith("OutputParameter.")) {
			return ParameterType.OUTPUT;
		} else if (paramId.startsWith("BusinessViewCustomParameter.")) {
			return ParameterType.CUSTOM;
		}
		return null;
	}

	private static String segment(String id, int index) {
		// Splits on literal dots; an index past the last segment gives null, as index 2 of a.b
		// does.
		String[] parts = id.split("\\.");
		return index < parts.length ? parts[index] : null;
	}
}
