/*
 * ANTLR AST node whose text is a user property name, read back by getPropName.
 */
package com.galtanor.expression.ast;

import antlr.CommonAST;

/**
 * 引用用户属性的节点, 文本为属性名
 */
public class UserPropNode extends CommonAST {
	public UserPropNode(String text) {
		setText(text);
	}

	public String getPropName() {
		return getText();
	}
}
