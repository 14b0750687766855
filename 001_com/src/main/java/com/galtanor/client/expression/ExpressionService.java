/*
 * Turns expression text into a flat list of NodeData in one left-to-right scan. Plain characters
 * collect in a buffer, and each recognised marker first flushes that buffer as a TEXT node.
 * Function calls and ^[ … ]^ areas recurse on their inner text and append to the same list, so
 * nesting becomes a flat sequence. Closing ")" and "]^" text nodes mark where each nested part
 * ends, at the positions returned by Expression.closingParen and closingArea.
 */
package com.galtanor.client.expression;

import java.util.ArrayList;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;

/**
 * 把表达式文本分解为节点序列，供表达式编辑器显示。引用写作 ^C_id^（字段）、^P_id^（参数）、
 * ^S_id^（子查询）、^T_id^（原生SQL查询）、^A_id^（用户属性）、^I_id^（过滤器），函数写作 ^F_名称(参数…)；
 * 函数节点之后是其参数的节点和文本 ")"，^[ … ]^ 区域的标记作为文本节点。
 */
public class ExpressionService {
	private static final ExpressionService instance = new ExpressionService();
	/**
	 * REF_KINDS and REF_TYPES are parallel: the position of the kind letter in REF_KINDS picks the
	 * node type, so 'S' at index 2 gives SUBQUERY.
	 */
	private static final String REF_KINDS = "CPSTAI";
	private static final String[] REF_TYPES = { "FIELD", "PARAM", "SUBQUERY", "RAWSQLQUERY", "USERPROPERTY", "FILTER" };

	private ExpressionService() {
	}

	public static ExpressionService getInstance() {
		return instance;
	}

	/**
	 * @throws BOFException 表达式不完整时（EXPR_SYNTAX_ERROR）
	 */
	public ArrayList<NodeData> getExprNodeSequence(String exprText) {
		ArrayList<NodeData> nodes = new ArrayList<NodeData>();
		parse(exprText, nodes);
		return nodes;
	}

	private void parse(String str, ArrayList<NodeData> nodes) {
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			// A marker needs '^', a known kind letter and '_' at i+2. Anything else, such as a
			// lone '^' or "^X_", stays in the text buffer.
			if (c == '^' && i + 2 < str.length() && str.charAt(i + 2) == '_'
					&& (str.charAt(i + 1) == 'F' || REF_KINDS.indexOf(str.charAt(i + 1)) >= 0)) {
				flush(text, nodes);
				if (str.charAt(i + 1) == 'F') {
					int open = str.indexOf('(', i + 3);
					if (open < 0) {
						throw new BOFException(GaltaNorErrorCode.EXPR_SYNTAX_ERROR).setDetail(str);
					}
					int close = Expression.closingParen(str, open);
					nodes.add(new NodeData("FUNCTION", null, str.substring(i + 3, open).trim()));
					parse(str.substring(open + 1, close), nodes);
					nodes.add(new NodeData("TEXT", null, ")"));
					i = close + 1;
				} else {
					int end = str.indexOf('^', i + 3);
					if (end < 0) {
						throw new BOFException(GaltaNorErrorCode.EXPR_SYNTAX_ERROR).setDetail(str);
					}
					String id = str.substring(i + 3, end);
					// The id is everything up to the next '^', and that same string serves as both
					// id and name, so ^C_12^ gives a FIELD node with id and name "12".
					nodes.add(new NodeData(REF_TYPES[REF_KINDS.indexOf(str.charAt(i + 1))], id, id));
					i = end + 1;
				}
			} else if (c == '^' && i + 1 < str.length() && str.charAt(i + 1) == '[') {
				flush(text, nodes);
				int end = Expression.closingArea(str, i);
				nodes.add(new NodeData("TEXT", null, "^["));
				parse(str.substring(i + 2, end), nodes);
				nodes.add(new NodeData("TEXT", null, "]^"));
				i = end + 2;
			} else {
				text.append(c);
				i++;
			}
		}
		flush(text, nodes);
	}

	private static void flush(StringBuilder text, ArrayList<NodeData> nodes) {
		if (text.length() > 0) {
			nodes.add(new NodeData("TEXT", null, text.toString()));
			text.setLength(0);
		}
	}
}
