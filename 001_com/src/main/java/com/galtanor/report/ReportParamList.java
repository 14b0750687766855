/*
 * Wraps the params element of a report, creating and finding param children and handing each one
 * out as a ReportParameterBO tied to the same SimpleReportBO owner. The parameter needs that owner
 * to find its business-view definition. Every call builds new wrappers over the live nodes.
 */
package com.galtanor.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 报表参数列表，保存在报表XML的params节点下
 */
public class ReportParamList extends XmlObject {
	private final SimpleReportBO owner;

	public ReportParamList(Element elem, SimpleReportBO owner) {
		super(elem);
		this.owner = owner;
	}

	public ReportParameterBO createReportParam() {
		Element node = elem.getOwnerDocument().createElement(SimpleReportBO.EL_PARAM);
		elem.appendChild(node);
		return new ReportParameterBO(node, owner);
	}

	/**
	 * 按id查找报表参数，没有时为null
	 */
	public ReportParameterBO getReportParam(String id) {
		// Scans all param descendants in document order, so with duplicate ids the first match
		// wins.
		NodeList nodes = elem.getElementsByTagName(SimpleReportBO.EL_PARAM);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			if (node.getAttribute(SimpleReportBO.ATTR_ID).equals(id)) {
				return new ReportParameterBO(node, owner);
			}
		}
		return null;
	}

	public List<ReportParameterBO> toList() {
		List<ReportParameterBO> ret = new ArrayList<ReportParameterBO>();
		NodeList nodes = elem.getElementsByTagName(SimpleReportBO.EL_PARAM);
		for (int i = 0; i < nodes.getLength(); i++) {
			ret.add(new ReportParameterBO((Element) nodes.item(i), owner));
		}
		return ret;
	}
}
