/*
 * Wraps one existing catalog element and forwards its identity getters to it. It also keeps at
 * most one alias change and one data-type change, each as a three-element array.
 */
package com.galtanor.sync;

import bof.catalogtree.ICatalogElement;

/**
 * 同步时被修改的已有资源，以及它的别名修改和数据类型修改；每项修改为 {修改类型, 新值, 旧值}。
 */
public class AlterElement {
	/**
	 * Must be non-null, because every getter dereferences it.
	 */
	private final ICatalogElement element;
	private String[] aliasAlter;
	private String[] dataTypeAlter;

	public AlterElement(ICatalogElement element) {
		this.element = element;
	}

	public String getId() {
		return element.getId();
	}

	public String getName() {
		return element.getName();
	}

	public String getAlias() {
		return element.getAlias();
	}

	public String getDesc() {
		return element.getDesc();
	}

	/**
	 * CatalogElementType 的名称。
	 */
	public String getElementType() {
		return element.getType();
	}

	/**
	 * 别名修改，没有时返回null。
	 */
	public String[] getFirstAliasAlter() {
		return aliasAlter;
	}

	/**
	 * Replaces any earlier alias change; index 0 is the label, 1 the new value and 2 the old
	 * value.
	 */
	public void setAliasAlter(String newAlias, String oldAlias) {
		aliasAlter = new String[] { "修改别名", newAlias, oldAlias };
	}

	/**
	 * 数据类型修改（ValueType 的名称），没有时返回null。
	 */
	public String[] getFirstDataTypeAlter() {
		return dataTypeAlter;
	}

	public void setDataTypeAlter(String newType, String oldType) {
		dataTypeAlter = new String[] { "修改数据类型", newType, oldType };
	}
}
