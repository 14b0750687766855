/*
 * Holds a named display format for one ValueType: prefix, suffix, view type, decimal and scale
 * numbers, and date and time strings. Unlike most records in this package it is not an IResource
 * and has no separate id field.
 */
package com.galtanor.repository;

import bof.util.ValueType;
import com.galtanor.util.DataFormatViewType;

/**
 * 数据格式，以名称为标识
 */
public class DataFormat {
	private String name;
	private ValueType type;
	private String prefix;
	private String suffix;
	private DataFormatViewType viewType;
	/**
	 * decimal and scale are primitives, so a record that never set them reads 0 and 0.0, never
	 * null, and callers cannot tell unset from zero.
	 */
	private int decimal;
	private double scale;
	private String date;
	private String time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public DataFormatViewType getViewType() {
		return viewType;
	}

	public void setViewType(DataFormatViewType viewType) {
		this.viewType = viewType;
	}

	public int getDecimal() {
		return decimal;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
