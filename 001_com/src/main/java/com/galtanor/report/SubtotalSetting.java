/*
 * Holds a report's subtotal settings in memory. The constructor reads them once from a subtotals
 * element, the setters edit them, and saveToXml writes them back as a whole, so changes made after
 * reading stay out of the document until that call. The x list holds grouping field ids and the y
 * list holds summary fields with their aggregate methods, both in document order. getCacheIdentity
 * flattens every one of these fields into a single comma-separated string.
 */
package com.galtanor.report;

import bof.util.StringUtil;

import com.galtanor.util.AggregateMethod;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 报表的分类汇总设置，保存在报表XML的subtotals节点：
 * 分类列（X轴，x节点）、汇总列及汇总方式（Y轴，y节点）与小计、合计的显示方式
 */
public class SubtotalSetting {
	private static final String EL_SUBTOTALS = "subtotals";
	private static final String EL_X = "x";
	private static final String EL_Y = "y";

	private String subtotalDesc;
	private String totalDesc;
	private List<String> xAxis = new ArrayList<String>();
	private List<SubtotalFieldDefine> yAxis = new ArrayList<SubtotalFieldDefine>();
	private boolean total;
	private boolean allTotal;
	private boolean subtotal;
	/**
	 * Defaults to true, and the constructor keeps it true unless the attribute is exactly false.
	 */
	private boolean showdetail = true;
	private boolean totalFirst;
	private boolean subtotalEveryLevel;

	public SubtotalSetting() {
	}

	public SubtotalSetting(Element elem) {
		subtotalDesc = elem.getAttribute("subtotalDesc");
		totalDesc = elem.getAttribute("totalDesc");
		// An absent attribute reads as "" and parses to false; parseBoolean ignores case, so TRUE
		// also counts.
		total = Boolean.parseBoolean(elem.getAttribute("total"));
		allTotal = Boolean.parseBoolean(elem.getAttribute("allTotal"));
		subtotal = Boolean.parseBoolean(elem.getAttribute("subtotal"));
		// Only the exact lower-case string false turns details off; FALSE or a missing attribute
		// leave them on.
		showdetail = !"false".equals(elem.getAttribute("showdetail"));
		totalFirst = Boolean.parseBoolean(elem.getAttribute("totalFirst"));
		subtotalEveryLevel = Boolean.parseBoolean(elem.getAttribute("subtotalEveryLevel"));
		// getElementsByTagName matches x elements at any depth under elem, in document order.
		NodeList nodes = elem.getElementsByTagName(EL_X);
		for (int i = 0; i < nodes.getLength(); i++) {
			xAxis.add(((Element) nodes.item(i)).getAttribute("id"));
		}
		nodes = elem.getElementsByTagName(EL_Y);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element y = (Element) nodes.item(i);
			String type = y.getAttribute("type");
			// An empty or missing type becomes null; any other text must be an exact
			// AggregateMethod constant name, or valueOf throws IllegalArgumentException.
			yAxis.add(new SubtotalFieldDefine(y.getAttribute("id"), StringUtil.isNullOrEmpty(type) ? null : AggregateMethod.valueOf(type)));
		}
	}

	/**
	 * 写入（替换）报表根节点下的subtotals节点
	 */
	public void saveToXml(Element reportRoot) {
		NodeList old = reportRoot.getElementsByTagName(EL_SUBTOTALS);
		// The NodeList is live, so removing item(0) shrinks it, and the loop ends once every
		// subtotals element under the root is gone.
		while (old.getLength() > 0) {
			old.item(0).getParentNode().removeChild(old.item(0));
		}
		Element elem = reportRoot.getOwnerDocument().createElement(EL_SUBTOTALS);
		// Null descriptions are saved as "", so they read back as "" rather than null.
		elem.setAttribute("subtotalDesc", subtotalDesc == null ? "" : subtotalDesc);
		elem.setAttribute("totalDesc", totalDesc == null ? "" : totalDesc);
		elem.setAttribute("total", String.valueOf(total));
		elem.setAttribute("allTotal", String.valueOf(allTotal));
		elem.setAttribute("subtotal", String.valueOf(subtotal));
		elem.setAttribute("showdetail", String.valueOf(showdetail));
		elem.setAttribute("totalFirst", String.valueOf(totalFirst));
		elem.setAttribute("subtotalEveryLevel", String.valueOf(subtotalEveryLevel));
		for (String id : xAxis) {
			Element x = reportRoot.getOwnerDocument().createElement(EL_X);
			x.setAttribute("id", id);
			elem.appendChild(x);
		}
		for (SubtotalFieldDefine define : yAxis) {
			Element y = reportRoot.getOwnerDocument().createElement(EL_Y);
			y.setAttribute("id", define.getId());
			if (define.getType() != null) {
				y.setAttribute("type", define.getType().name());
			}
			elem.appendChild(y);
		}
		// The new element goes at the end of the root, whatever position the old one had.
		reportRoot.appendChild(elem);
	}

	String getCacheIdentity() {
		StringBuilder sb = new StringBuilder();
		// Example: both descriptions null, only showdetail true, x [f1] and one y with id f2 and
		// no method gives null,null,false,false,false,true,false,false,[f1],f2:null, where the x
		// list is printed with List.toString.
		sb.append(subtotalDesc).append(',').append(totalDesc).append(',').append(total).append(',').append(allTotal)
				.append(',').append(subtotal).append(',').append(showdetail).append(',').append(totalFirst).append(',')
				.append(subtotalEveryLevel).append(',').append(xAxis).append(',');
		for (SubtotalFieldDefine define : yAxis) {
			sb.append(define.getId()).append(':').append(define.getType()).append(',');
		}
		return sb.toString();
	}

	public String getSubtotalDesc() {
		return subtotalDesc;
	}

	public void setSubtotalDesc(String subtotalDesc) {
		this.subtotalDesc = subtotalDesc;
	}

	public String getTotalDesc() {
		return totalDesc;
	}

	public void setTotalDesc(String totalDesc) {
		this.totalDesc = totalDesc;
	}

	public List<String> getXAxis() {
		// The live list is returned, and setXAxis stores the caller's list as is, so edits made
		// through either side change this setting.
		return xAxis;
	}

	public void setXAxis(List<String> xAxis) {
		this.xAxis = xAxis;
	}

	public List<SubtotalFieldDefine> getYAxis() {
		return yAxis;
	}

	public void setYAxis(List<SubtotalFieldDefine> yAxis) {
		this.yAxis = yAxis;
	}

	public boolean isTotal() {
		return total;
	}

	public void setTotal(boolean total) {
		this.total = total;
	}

	public boolean isAllTotal() {
		return allTotal;
	}

	public void setAllTotal(boolean allTotal) {
		this.allTotal = allTotal;
	}

	public boolean isSubtotal() {
		return subtotal;
	}

	public void setSubtotal(boolean subtotal) {
		this.subtotal = subtotal;
	}

	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
	}

	public boolean isTotalFirst() {
		return totalFirst;
	}

	public void setTotalFirst(boolean totalFirst) {
		this.totalFirst = totalFirst;
	}

	public boolean isSubtotalEveryLevel() {
		return subtotalEveryLevel;
	}

	public void setSubtotalEveryLevel(boolean subtotalEveryLevel) {
		this.subtotalEveryLevel = subtotalEveryLevel;
	}
}
