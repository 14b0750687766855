/*
 * Describes one warning of a business view: a condition expression text and a display format,
 * identified by an id and tied to a view id. The expression is parsed lazily on first use and
 * cached until the text changes. The package-private constructor and getXmlNode read and write the
 * warning as a "warning" element, with id, name and format as attributes and the condition as text
 * content.
 */
package com.galtanor.metadata;

import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 业务视图的预警: 条件表达式(引用输出字段和参数)和满足时的显示格式(JSON)
 */
public class WarningBO {
	private String id;
	private String viewId;
	private String name;
	private String expressionText;
	private String format;
	/**
	 * Parsed form of expressionText. It is null until getExpression is first called, and again
	 * after the text is replaced.
	 */
	private Expression expression;

	public WarningBO(String id, String viewId, String name, String expressionText, String format) {
		this.id = id;
		this.viewId = viewId;
		this.name = name;
		this.expressionText = expressionText;
		this.format = format;
	}

	WarningBO(Element el, String viewId) {
		this(el.getAttribute("id"), viewId, el.getAttribute("name"), el.getTextContent(), el.getAttribute("format"));
	}

	Element getXmlNode(Document doc) {
		Element el = doc.createElement("warning");
		el.setAttribute("id", id);
		AbstractFieldBO.setAttr(el, "name", name);
		AbstractFieldBO.setAttr(el, "format", format);
		el.setTextContent(expressionText);
		return el;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expressionText) {
		this.expressionText = expressionText;
		// Clearing the cache makes the next getExpression parse the new text.
		this.expression = null;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Expression getExpression() {
		if (expression == null) {
			expression = new Expression(expressionText, viewId);
		}
		return expression;
	}

	public List<IExpressionItem> getWarningExpr() {
		return getExpression().getExpressionItems();
	}
}
