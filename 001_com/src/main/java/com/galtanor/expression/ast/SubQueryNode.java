/*
 * ANTLR AST node whose text is a query ID, read back by getSubQueryId.
 */
package com.galtanor.expression.ast;

import antlr.CommonAST;

/**
 * 引用子查询的节点, 文本为查询ID
 */
public class SubQueryNode extends CommonAST {
	public SubQueryNode(String text) {
		setText(text);
	}

	public String getSubQueryId() {
		return getText();
	}
}
