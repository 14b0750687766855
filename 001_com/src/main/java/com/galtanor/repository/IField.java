/*
 * A common contract for the id, names and value type of each field kind.
 */
package com.galtanor.repository;

import bof.util.ValueType;

/**
 * 字段：表字段、过程字段、业务属性及运行时的字段对象
 */
public interface IField {
	String getId();

	String getName();

	String getAlias();

	ValueType getDataType();
}
