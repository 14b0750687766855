package com.galtanor.expression;

import com.galtanor.metadata.SQLPart;
import com.galtanor.util.SQLPartType;

/**
 * 表达式中的原样文本; 带引号的常量为SQLSTR, 其余为SQLUnknown
 */
public class TextExpressionItem implements IExpressionItem {
	private String text;

	public TextExpressionItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public SQLPart getSQLPart() {
		String t = text.trim();
		boolean quoted = t.length() >= 2 && ((t.startsWith("'") && t.endsWith("'")) || (t.startsWith("\"") && t.endsWith("\"")));
		return new SQLPart(quoted ? SQLPartType.SQLSTR : SQLPartType.SQLUnknown, text);
	}

	public String getBusinessViewId() {
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
