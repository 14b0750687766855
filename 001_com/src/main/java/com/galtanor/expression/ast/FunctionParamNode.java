/*
 * ANTLR AST node whose text is one argument's expression text.
 */
package com.galtanor.expression.ast;

import antlr.CommonAST;

/**
 * 函数的一个参数, 文本为该参数的表达式文本
 */
public class FunctionParamNode extends CommonAST {
	public FunctionParamNode(String text) {
		setText(text);
	}
}
