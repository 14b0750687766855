/*
 * Wraps the output-fields element and edits its field children in place, so every change lands
 * directly in the report document. Each lookup rescans the element through elements(), and each
 * returned ReportField is a fresh wrapper over the live node rather than a cached object.
 * findElement picks the first field whose id attribute matches, and removeReportField,
 * getReportField and swapFields all rely on that.
 */
package com.galtanor.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 报表输出字段列表，保存在报表XML的output-fields节点下，节点顺序即列的顺序
 */
public class ReportFieldList extends XmlObject {

	public ReportFieldList(Element elem) {
		super(elem);
	}

	/**
	 * 在末尾新增一个字段
	 */
	public ReportField createReportField() {
		Element node = elem.getOwnerDocument().createElement(SimpleReportBO.EL_FIELD);
		elem.appendChild(node);
		return new ReportField(node);
	}

	/**
	 * If the field comes from another document it is deep-copied with importNode, so the caller's
	 * ReportField still points at the original node and later edits through it do not reach this
	 * list.
	 */
	public void addReportField(ReportField field) {
		Node node = field.elem;
		if (node.getOwnerDocument() != elem.getOwnerDocument()) {
			node = elem.getOwnerDocument().importNode(node, true);
		}
		elem.appendChild(node);
	}

	public void removeReportField(String id) {
		Element node = findElement(id);
		if (node != null) {
			elem.removeChild(node);
		}
	}

	public void removeAllFields() {
		for (Element node : elements()) {
			elem.removeChild(node);
		}
	}

	public ReportField getReportField(String id) {
		Element node = findElement(id);
		return node == null ? null : new ReportField(node);
	}

	public List<ReportField> toList() {
		List<ReportField> ret = new ArrayList<ReportField>();
		for (Element node : elements()) {
			ret.add(new ReportField(node));
		}
		return ret;
	}

	/**
	 * 按给定的id顺序重排字段，未列出的字段排在其后
	 */
	public void swapFields(List<String> ids) {
		// elements() returns a snapshot copy, not the live NodeList, so appending nodes here
		// doesn't disturb the loop. Example: fields a, b, c with ids [c, a] end as c, a, b, and
		// ids with no match are skipped.
		List<Element> nodes = elements();
		for (String id : ids) {
			Element node = findElement(id);
			if (node != null) {
				elem.appendChild(node);
				nodes.remove(node);
			}
		}
		for (Element node : nodes) {
			elem.appendChild(node);
		}
	}

	private List<Element> elements() {
		List<Element> ret = new ArrayList<Element>();
		NodeList nodes = elem.getElementsByTagName(SimpleReportBO.EL_FIELD);
		for (int i = 0; i < nodes.getLength(); i++) {
			ret.add((Element) nodes.item(i));
		}
		return ret;
	}

	private Element findElement(String id) {
		for (Element node : elements()) {
			if (node.getAttribute(SimpleReportBO.ATTR_ID).equals(id)) {
				return node;
			}
		}
		return null;
	}
}
