/*
 * Splits a calculation expression into antlr tokens for CalcExprParser, reading one character at a
 * time from a Reader with one character of lookahead. Tokens are numbers, quoted strings,
 * bracketed field references, names, and the operators and punctuation of the grammar. Any other
 * character raises TokenStreamException.
 */
package com.galtanor.querydata.calc;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;

/**
 * 逐行计算表达式的词法分析: 数字、单引号字符串、字段引用[字段ID]、名称、+ - * / ( ) ,
 */
public class CalcExprLexer implements TokenStream {
	public static final int NUM = 4, STR = 5, FIELD = 6, ID = 7, LPAREN = 8, RPAREN = 9, COMMA = 10, PLUS = 11, MINUS = 12, STAR = 13, SLASH = 14;

	private Reader in;
	/**
	 * -2 means no character is buffered, while -1 is the Reader's end of input.
	 */
	private int c = -2;

	public CalcExprLexer(Reader in) {
		this.in = in;
	}

	private int peek() throws TokenStreamException {
		if (c == -2) {
			try {
				c = in.read();
			} catch (IOException e) {
				throw new TokenStreamException(e.toString());
			}
		}
		return c;
	}

	private char take() throws TokenStreamException {
		char rtn = (char) peek();
		c = -2;
		return rtn;
	}

	public Token nextToken() throws TokenStreamException {
		while (peek() != -1 && Character.isWhitespace(peek())) {
			take();
		}
		if (peek() == -1) {
			return new CommonToken(Token.EOF_TYPE, "");
		}
		StringBuilder buf = new StringBuilder();
		char ch = take();
		if (Character.isDigit(ch) || ch == '.') {
			buf.append(ch);
			// Digits and dots are taken in any mix, so "1.2.3" is one token and only fails when
			// the parser converts it.
			while (peek() != -1 && (Character.isDigit(peek()) || peek() == '.')) {
				buf.append(take());
			}
			return new CommonToken(NUM, buf.toString());
		}
		if (ch == '\'' || ch == '[') {
			char end = ch == '[' ? ']' : '\'';
			while (true) {
				if (peek() == -1) {
					throw new TokenStreamException("未结束的" + (ch == '[' ? "字段引用" : "字符串"));
				}
				char next = take();
				if (next == end) {
					// Inside a string a doubled quote stands for one quote, so 'it''s' yields
					// it's. Field references have no escape and end at the first ].
					if (end == '\'' && peek() == '\'') {
						buf.append(take());
						continue;
					}
					return new CommonToken(ch == '[' ? FIELD : STR, buf.toString());
				}
				buf.append(next);
			}
		}
		if (Character.isLetter(ch) || ch == '_') {
			buf.append(ch);
			while (peek() != -1 && (Character.isLetterOrDigit(peek()) || peek() == '_')) {
				buf.append(take());
			}
			return new CommonToken(ID, buf.toString());
		}
		int type = "(),+-*/".indexOf(ch);
		if (type < 0) {
			throw new TokenStreamException("无法识别的字符: " + ch);
		}
		// Example: '*' is at index 5, giving 8 + 5 = 13, which is STAR.
		return new CommonToken(LPAREN + type, String.valueOf(ch));
	}
}
