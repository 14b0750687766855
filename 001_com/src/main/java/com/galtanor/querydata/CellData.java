/*
 * Holds one report cell: a value typed by ValueType, its display text and a null flag. The typed
 * setters also set the type, and getValue chooses which field to return from that type, so the
 * type decides what the cell holds. equals and hashCode are both built on the type and getValue.
 */
package com.galtanor.querydata;

import bof.util.ValueType;

import java.io.Serializable;
import java.util.Date;

/**
 * 报表单元格数据：值、类型与显示文本
 */
public class CellData implements Serializable {
	private static final long serialVersionUID = 1L;

	private ValueType type = ValueType.STRING;
	/**
	 * Integer values are kept here as a long. getIntValue narrows them with a cast, so values
	 * outside the int range wrap.
	 */
	private long longValue;
	private double doubleValue;
	private String stringValue;
	private Date dateValue;
	private String displayValue;
	private boolean isNull;

	public CellData() {
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public int getIntValue() {
		return (int) longValue;
	}

	public void setIntValue(int value) {
		this.longValue = value;
		this.type = ValueType.INTEGER;
	}

	public long getLongValue() {
		return longValue;
	}

	public void setLongValue(long value) {
		// Unlike setIntValue, this leaves the type unchanged, so getValue returns the long only if
		// the type is already INTEGER.
		this.longValue = value;
	}

	public double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(double value) {
		this.doubleValue = value;
		this.type = ValueType.DOUBLE;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String value) {
		this.stringValue = value;
		this.type = ValueType.STRING;
	}

	public Date getDateValue() {
		return dateValue;
	}

	/**
	 * The caller supplies the type. getValue returns the date only for DATE, TIME or DATETIME.
	 */
	public void setDateValue(ValueType type, Date value) {
		this.type = type;
		this.dateValue = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	/**
	 * 按类型返回值，空值返回null
	 */
	public Object getValue() {
		if (isNull || type == null) {
			// The null flag wins over any stored value.
			return null;
		}
		switch (type) {
		case INTEGER:
			return Long.valueOf(longValue);
		case DOUBLE:
			return Double.valueOf(doubleValue);
		case DATE:
		case TIME:
		case DATETIME:
			return dateValue;
		// STRING, and any type not listed above, fall back to the string value.
		default:
			return stringValue;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CellData)) {
			return false;
		}
		CellData other = (CellData) obj;
		// Two null cells of the same type are equal whatever values they still hold.
		if (type != other.type || isNull != other.isNull) {
			return false;
		}
		Object v = getValue();
		Object o = other.getValue();
		return v == null ? o == null : v.equals(o);
	}

	@Override
	public int hashCode() {
		Object v = getValue();
		// Built from getValue, so cells that are equal under equals get the same hash.
		return (type == null ? 0 : type.hashCode()) * 31 + (v == null ? 0 : v.hashCode());
	}
}
