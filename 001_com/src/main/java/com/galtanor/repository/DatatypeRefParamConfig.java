/*
 * Maps a value type to a parameter id under its own record id.
 */
package com.galtanor.repository;

import bof.util.ValueType;

/**
 * 数据类型对应的参数
 */
public class DatatypeRefParamConfig {
	private String id;
	private ValueType dataType;
	private String paramId;

}
