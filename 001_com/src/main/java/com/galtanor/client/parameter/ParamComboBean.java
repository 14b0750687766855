/*
 * Mutable bean with a no-argument constructor and a getter and setter for each property. The
 * booleans are false and the strings null until they are set.
 */
package com.galtanor.client.parameter;

/**
 * 下拉树、树形对话框参数的组件定义（参数 componentDefine 中的JSON），各键对应同名属性。
 */
public class ParamComboBean {
	private boolean noNull;
	private boolean multiSelect;
	private boolean leafOnly;
	/**
	 * width and height are kept as strings and are not parsed here, so any unit or format passes
	 * through unchanged.
	 */
	private String width;
	private String height;
	private String treeExtType;
	/**
	 * parentField, childField and displayField are plain names, and this class does not check that
	 * the fields exist.
	 */
	private String parentField;
	private String childField;
	private String displayField;

	public boolean isNoNull() {
		return noNull;
	}

	public void setNoNull(boolean noNull) {
		this.noNull = noNull;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isLeafOnly() {
		return leafOnly;
	}

	public void setLeafOnly(boolean leafOnly) {
		this.leafOnly = leafOnly;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * DropDownTreeExtendType 的名称。
	 */
	public String getTreeExtType() {
		return treeExtType;
	}

	public void setTreeExtType(String treeExtType) {
		this.treeExtType = treeExtType;
	}

	public String getParentField() {
		return parentField;
	}

	public void setParentField(String parentField) {
		this.parentField = parentField;
	}

	public String getChildField() {
		return childField;
	}

	public void setChildField(String childField) {
		this.childField = childField;
	}

	public String getDisplayField() {
		return displayField;
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}
}
