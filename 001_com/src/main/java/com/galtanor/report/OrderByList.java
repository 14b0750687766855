/*
 * Wraps the orderbys XML element and edits sort entries in place. toList reads entries in document
 * order, setOrderBy adds, updates or removes one field's entry, and getOrderBy looks one up. Each
 * entry is an element holding a field id and the enum name of its direction.
 */
package com.galtanor.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 报表的排序列表，保存在orderbys节点下，节点顺序即排序的先后
 */
public class OrderByList extends XmlObject {
	private static final String ATTR_FIELD_ID = "field-id";
	private static final String ATTR_TYPE = "type";

	public OrderByList(Element elem) {
		super(elem);
	}

	public List<OrderBy> toList() {
		List<OrderBy> ret = new ArrayList<OrderBy>();
		NodeList nodes = elem.getElementsByTagName(SimpleReportBO.EL_ORDERBY);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			// OrderByType.valueOf throws IllegalArgumentException when the type attribute is
			// absent or not an enum name.
			ret.add(new OrderBy(node.getAttribute(ATTR_FIELD_ID), OrderByType.valueOf(node.getAttribute(ATTR_TYPE))));
		}
		return ret;
	}

	/**
	 * 设置字段的排序，NONE表示取消该字段的排序
	 */
	public void setOrderBy(String fieldId, OrderByType type) {
		Element node = findElement(fieldId);
		if (type == null || type == OrderByType.NONE) {
			if (node != null) {
				elem.removeChild(node);
			}
			return;
		}
		if (node == null) {
			node = elem.getOwnerDocument().createElement(SimpleReportBO.EL_ORDERBY);
			node.setAttribute(ATTR_FIELD_ID, fieldId);
			// A new field is appended last and so becomes the lowest-priority sort; an existing
			// field keeps its position and only its type changes.
			elem.appendChild(node);
		}
		node.setAttribute(ATTR_TYPE, type.name());
	}

	public OrderBy getOrderBy(String fieldId) {
		Element node = findElement(fieldId);
		return node == null ? null : new OrderBy(fieldId, OrderByType.valueOf(node.getAttribute(ATTR_TYPE)));
	}

	private Element findElement(String fieldId) {
		NodeList nodes = elem.getElementsByTagName(SimpleReportBO.EL_ORDERBY);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			// The first match wins. getAttribute never returns null, so a null fieldId matches
			// nothing.
			if (node.getAttribute(ATTR_FIELD_ID).equals(fieldId)) {
				return node;
			}
		}
		return null;
	}
}
