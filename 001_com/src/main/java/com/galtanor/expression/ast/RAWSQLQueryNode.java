/*
 * ANTLR AST node whose text is a raw-SQL business view ID, read back by getQueryId.
 */
package com.galtanor.expression.ast;

import antlr.CommonAST;

/**
 * 引用原生SQL业务视图的节点, 文本为业务视图ID
 */
public class RAWSQLQueryNode extends CommonAST {
	public RAWSQLQueryNode(String text) {
		setText(text);
	}

	public String getQueryId() {
		return getText();
	}
}
