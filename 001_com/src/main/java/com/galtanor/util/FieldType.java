package com.galtanor.util;

/**
 * Eight constants with no fields or methods of their own.
 */
public enum FieldType {
	BASIC_FIELD,BUSINESSVIEW_OUTPUT_FIELD,BUSINESSVIEW_CALC_FIELD,CALC_FIELD,BUSINESS_ATTRIBUTE,
	TEXT_FIELD,PROC_FIELD,JAVA_QUERY_DEFINE_FIELD;
}
