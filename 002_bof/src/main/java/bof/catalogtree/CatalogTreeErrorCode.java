/*
 * Error codes for catalog-tree operations; each carries the Chinese text that BOFException.getMsg
 * returns.
 */
package bof.catalogtree;

import bof.IErrorCode;

/**
 * 目录树的错误码。
 */
public enum CatalogTreeErrorCode implements IErrorCode {
	NO_PERMISSION("没有权限"),
	CATALOG_ELEMENT_NOT_EXIST("目录元素不存在"),
	CATALOG_ELEMENT_EXIST("目录元素已存在"),
	ELEMENT_TYPE_NOT_SUPPORTED("不支持的目录元素类型"),
	ELEMENT_REFERENCED("元素被其它资源引用，不能删除");

	private final String msg;

	private CatalogTreeErrorCode(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
