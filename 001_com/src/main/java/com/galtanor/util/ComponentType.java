/*
 * Six bare constants; only name() and ordinal() tell them apart.
 */
package com.galtanor.util;

/**
 * 参数在参数面板上的输入组件。
 */
public enum ComponentType {
	TEXTBOX, COMBOBOX, LISTDIALOG, DROPDOWNTREE, TREEDIALOG, OLAPMEMBERPARAM
}
