/*
 * Parses and evaluates a calculation expression in one pass by recursive descent over
 * CalcExprLexer tokens, with one token of lookahead. expr handles the whole expression, sum
 * handles + and -, term handles * and /, unary handles leading minus signs, and primary handles
 * literals, field references, parentheses and function calls. As a result, * and / bind tighter
 * than + and -, and each level associates to the left. Field references are resolved through the
 * Calculator given to setCalculator, which must be set before expr runs on text with fields.
 * setExpr supplies the text used in error messages.
 */
package com.galtanor.querydata.calc;

import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import com.galtanor.querydata.Calculator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 逐行计算表达式的语法分析与求值: 四则运算(数值, 字符串相加为连接)、负号、括号、字段引用、函数ABS、ROUND.
 * 字段值由计算器取当前行; 操作数为空或除数为0时结果为空串.
 */
public class CalcExprParser {
	private TokenStream lexer;
	/**
	 * The current lookahead token. It stays null until expr loads the first one.
	 */
	private Token token;
	private Calculator calculator;
	private String exprText;

	public CalcExprParser(TokenStream lexer) {
		this.lexer = lexer;
	}

	public void setCalculator(Calculator calculator) {
		this.calculator = calculator;
	}

	public void setExpr(String exprText) {
		this.exprText = exprText;
	}

	/**
	 * 字段当前行的值
	 */
	protected Object getFieldValue(String fieldId) throws SQLException {
		return calculator.getFieldValue(fieldId);
	}

	private Token next() throws TokenStreamException {
		// Returns the token being consumed and reads the next one into token.
		Token rtn = token;
		token = lexer.nextToken();
		return rtn;
	}

	private void match(int type) throws RecognitionException, TokenStreamException {
		if (token.getType() != type) {
			throw new RecognitionException("表达式" + exprText + "在\"" + token.getText() + "\"处有语法错误");
		}
		next();
	}

	public final Object expr() throws RecognitionException, TokenStreamException, SQLException {
		// The first call only loads the first token. Requiring EOF afterwards rejects trailing
		// input such as "1 2".
		next();
		Object value = sum();
		match(Token.EOF_TYPE);
		// A null result becomes an empty string, which Calculator stores as an empty cell.
		return value == null ? "" : value;
	}

	private Object sum() throws RecognitionException, TokenStreamException, SQLException {
		Object value = term();
		while (token.getType() == CalcExprLexer.PLUS || token.getType() == CalcExprLexer.MINUS) {
			// Example: "10 - 2 - 3" folds left as (10 - 2) - 3 = 5.0.
			value = apply(next().getType(), value, term());
		}
		return value;
	}

	private Object term() throws RecognitionException, TokenStreamException, SQLException {
		Object value = unary();
		while (token.getType() == CalcExprLexer.STAR || token.getType() == CalcExprLexer.SLASH) {
			value = apply(next().getType(), value, unary());
		}
		return value;
	}

	private Object unary() throws RecognitionException, TokenStreamException, SQLException {
		if (token.getType() == CalcExprLexer.MINUS) {
			next();
			Double v = toNumber(unary());
			// A non-numeric operand makes the negation null, as with -'abc'.
			return v == null ? null : -v;
		}
		return primary();
	}

	private Object primary() throws RecognitionException, TokenStreamException, SQLException {
		Token t = next();
		switch (t.getType()) {
		case CalcExprLexer.NUM:
			try {
				// Every number literal becomes a Double, so "3" evaluates to 3.0.
				return Double.valueOf(t.getText());
			} catch (NumberFormatException e) {
				throw new RecognitionException("错误的数字: " + t.getText());
			}
		case CalcExprLexer.STR:
			return t.getText();
		case CalcExprLexer.FIELD:
			return getFieldValue(t.getText());
		case CalcExprLexer.LPAREN:
			Object value = sum();
			match(CalcExprLexer.RPAREN);
			return value;
		case CalcExprLexer.ID:
			// A name must be followed by an argument list in parentheses, so a bare name is a
			// syntax error. All arguments are evaluated before the function itself is checked.
			match(CalcExprLexer.LPAREN);
			List<Object> args = new ArrayList<Object>();
			if (token.getType() != CalcExprLexer.RPAREN) {
				args.add(sum());
				while (token.getType() == CalcExprLexer.COMMA) {
					next();
					args.add(sum());
				}
			}
			match(CalcExprLexer.RPAREN);
			return function(t.getText(), args);
		default:
			throw new RecognitionException("表达式" + exprText + "在\"" + t.getText() + "\"处有语法错误");
		}
	}

	private Object function(String name, List<Object> args) throws RecognitionException {
		// Only the first argument is converted to a number here. The function name, compared
		// case-insensitively, and the argument count are checked after that.
		Double x = args.isEmpty() ? null : toNumber(args.get(0));
		if ("ABS".equalsIgnoreCase(name) && args.size() == 1) {
			return x == null ? null : Math.abs(x);
		}
		if ("ROUND".equalsIgnoreCase(name) && (args.size() == 1 || args.size() == 2)) {
			Double n = args.size() == 2 ? toNumber(args.get(1)) : Double.valueOf(0);
			// Example: ROUND(2.345, 2) gives 2.35 by rounding the decimal value half up. A
			// fractional scale is truncated by intValue.
			return x == null || n == null ? null : java.math.BigDecimal.valueOf(x).setScale(n.intValue(), java.math.RoundingMode.HALF_UP).doubleValue();
		}
		throw new RecognitionException("不支持的函数: " + name);
	}

	private static Object apply(int op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		// Plus concatenates when either side is not numeric: 'A' + 1 gives "A1.0". But '3' + '4'
		// gives 7.0, because both strings parse as numbers.
		if (op == CalcExprLexer.PLUS && (toNumber(a) == null || toNumber(b) == null)) {
			return a.toString() + b.toString();
		}
		Double x = toNumber(a), y = toNumber(b);
		if (x == null || y == null) {
			return null;
		}
		switch (op) {
		case CalcExprLexer.PLUS:
			return x + y;
		case CalcExprLexer.MINUS:
			return x - y;
		case CalcExprLexer.STAR:
			return x * y;
		default:
			// Division by zero yields null, which is shown as an empty cell.
			return y == 0 ? null : x / y;
		}
	}

	private static Double toNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			// Strings are trimmed before parsing, so " 5 " counts as 5.0.
			return value == null ? null : Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
