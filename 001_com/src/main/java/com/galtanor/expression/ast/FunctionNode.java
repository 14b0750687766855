/*
 * ANTLR AST node whose text is a function name; its children are the argument nodes, and getChild
 * walks the siblings to reach the i-th one.
 */
package com.galtanor.expression.ast;

import antlr.CommonAST;
import antlr.collections.AST;

/**
 * 函数调用节点: 文本为函数名, 子节点为各参数({@link FunctionParamNode})
 */
public class FunctionNode extends CommonAST {
	public FunctionNode(String name) {
		setText(name);
	}

	public AST getChild(int i) {
		AST child = getFirstChild();
		// Returns null when i is past the last child.
		for (int k = 0; k < i && child != null; k++) {
			child = child.getNextSibling();
		}
		return child;
	}
}
