/*
 * ANTLR AST node whose text is a filter ID, read back by getFilterId.
 */
package com.galtanor.expression.ast;

import antlr.CommonAST;

/**
 * 引用过滤器的节点, 文本为过滤器ID
 */
public class FilterNode extends CommonAST {
	public FilterNode(String text) {
		setText(text);
	}

	public String getFilterId() {
		return getText();
	}
}
