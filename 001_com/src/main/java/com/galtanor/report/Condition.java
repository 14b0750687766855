/*
 * Wraps a <condition> element. Every getter reads its attribute directly, and every setter first
 * calls modify so the shared Modifier hears of the change.
 */
package com.galtanor.report;

import org.w3c.dom.Element;

public class Condition extends Conditionable {
	public static final String TYPE_SQL = "sql";
	public static final String TYPE_SIMPLE = "simple";

	public Condition(Element elem) {
		super(elem);
	}

	public String getType() {
		return elem.getAttribute("type");
	}

	public void setType(String conditonType) {
		modify();
		elem.setAttribute("type", conditonType);
	}

	public String getFieldId() {
		return elem.getAttribute("field-id");
	}

	public void setFieldId(String fieldId) {
		modify();
		elem.setAttribute("field-id", fieldId);
	}

	public String getOperator() {
		return elem.getAttribute("operator");
	}

	public void setOperator(String operator) {
		modify();
		elem.setAttribute("operator", operator);
	}

	/**
	 * Unlike the other getters, which return "" for a missing attribute, this returns null when
	 * value is absent.
	 */
	public String getValue() {
		return elem.hasAttribute("value") ? elem.getAttribute("value") : null;
	}

	/**
	 * Passing null removes the attribute, so getValue returns null again afterwards.
	 */
	public void setValue(String value) {
		modify();
		if (value != null) {
			elem.setAttribute("value", value);
		} else {
			elem.removeAttribute("value");
		}
	}
}
