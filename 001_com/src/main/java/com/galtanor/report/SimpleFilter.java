/*
 * Keeps a report's simple filter as a tree of condition groups and conditions under the
 * simple-filter element, and turns that tree into a SQL condition expression. getExpression starts
 * at the root group and calls toSQL, which recurses into child groups and hands leaf conditions to
 * conditionToSQL and literal. Per-field automatic groups sit directly under the root, keyed by a
 * field-id attribute. disabledFieldId is instance state set by disabledAutoCondition and cleared
 * by enabledAutoCondition; while it is set, toSQL leaves that field's root-level group out.
 */
package com.galtanor.report;

import bof.util.DBType;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.expression.Expression;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.ConditionGroupType;
import com.galtanor.util.SessionUUIDGenerator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 报表的简单过滤，保存在报表XML的simple-filter节点：一棵条件组与条件的树；
 * 根组下带field-id的条件组是按字段设置的自选条件。
 * 生成的过滤条件以输出字段的临时ID为列名。
 */
public class SimpleFilter extends XmlObject {
	/**
	 * Only these operators, after trimming and lower-casing, produce a condition; any other
	 * operator drops it.
	 */
	private static final String[] OPERATORS = { "=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like" };

	private String disabledFieldId;

	public SimpleFilter(Element elem) {
		super(elem);
	}

	/**
	 * 根条件组，没有时新建一个AND组
	 */
	public ConditionGroup getConditionGroup() {
		Element root = null;
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength() && root == null; i++) {
			if (isElement(nodes.item(i), SimpleReportBO.EL_CONDITION_GROUP)) {
				root = (Element) nodes.item(i);
			}
		}
		// Reading the root group creates and appends one when it is absent, so getExpression and
		// the auto-group lookups can add an empty AND group to the document.
		if (root == null) {
			root = elem.getOwnerDocument().createElement(SimpleReportBO.EL_CONDITION_GROUP);
			root.setAttribute("type", ConditionGroupType.AND.name());
			elem.appendChild(root);
		}
		return new ConditionGroup(root);
	}

	/**
	 * 字段的自选条件组，没有时为null
	 */
	public ConditionGroup getAutoConditionGroup(String fieldId) {
		// fieldId must not be null, because getAutoGroupElements calls equals on it.
		List<Element> groups = getAutoGroupElements(fieldId);
		return groups.isEmpty() ? null : new ConditionGroup(groups.get(0));
	}

	public void removeAutoCondition(String fieldId) {
		for (Element group : getAutoGroupElements(fieldId)) {
			group.getParentNode().removeChild(group);
		}
	}

	/**
	 * 生成条件时暂不计入该字段的自选条件（用于取该字段的唯一值）
	 */
	public void disabledAutoCondition(String fieldId) {
		this.disabledFieldId = fieldId;
	}

	public void enabledAutoCondition() {
		this.disabledFieldId = null;
	}

	/**
	 * 过滤条件，没有条件时为null
	 */
	public Expression getExpression(DBType dbType) {
		String sql = toSQL(getConditionGroup().elem, true);
		return sql == null ? null : new Expression(sql, null);
	}

	private List<Element> getAutoGroupElements(String fieldId) {
		List<Element> ret = new ArrayList<Element>();
		NodeList nodes = getConditionGroup().elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (isElement(nodes.item(i), SimpleReportBO.EL_CONDITION_GROUP)
					&& fieldId.equals(((Element) nodes.item(i)).getAttribute("field-id"))) {
				ret.add((Element) nodes.item(i));
			}
		}
		return ret;
	}

	private static boolean isElement(Node node, String tag) {
		// Child node lists include text and whitespace nodes, so the node type is checked before
		// the cast.
		return node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(tag);
	}

	private String toSQL(Element group, boolean isRoot) {
		ConditionGroup g = new ConditionGroup(group);
		ConditionGroupType type = g.getGroupType();
		String join = type == ConditionGroupType.OR || type == ConditionGroupType.NOT_OR ? " or " : " and ";
		StringBuilder sb = new StringBuilder();
		NodeList nodes = group.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String part = null;
			if (isElement(node, SimpleReportBO.EL_CONDITION_GROUP)) {
				Element child = (Element) node;
				// Only groups directly under the root are skipped; a nested group with the same
				// field-id is still included.
				if (isRoot && disabledFieldId != null && disabledFieldId.equals(child.getAttribute("field-id"))) {
					continue;
				}
				part = toSQL(child, false);
			} else if (isElement(node, SimpleReportBO.EL_CONDITION)) {
				part = conditionToSQL(new Condition((Element) node));
			}
			if (part != null) {
				// Example: an AND root with conditions A and B and an OR subgroup of C and D
				// yields (A) and (B) and ((C) or (D)). Parts that come back null are left out and
				// add no joiner.
				sb.append(sb.length() > 0 ? join : "").append('(').append(part).append(')');
			}
		}
		// An empty group returns null so its parent drops it, and an empty root makes
		// getExpression return null.
		if (sb.length() == 0) {
			return null;
		}
		return type == ConditionGroupType.NOT_OR || type == ConditionGroupType.NOT_AND ? "not (" + sb + ")" : sb.toString();
	}

	private String conditionToSQL(Condition cond) {
		if (Condition.TYPE_SQL.equals(cond.getType())) {
			String text = cond.getValue();
			return StringUtil.isNullOrEmpty(text) ? null : new Expression(text, null).toString();
		}
		String fieldId = cond.getFieldId();
		if (StringUtil.isNullOrEmpty(fieldId)) {
			return null;
		}
		String column = SessionUUIDGenerator.buildFieldTempID(fieldId);
		String operator = cond.getOperator();
		String value = cond.getValue();
		if (StringUtil.isNullOrEmpty(operator)) {
			// With no operator, only a null value yields an is null test on the column; any other
			// value drops the condition.
			return value == null ? column + " is null" : null;
		}
		operator = operator.trim().toLowerCase();
		boolean known = false;
		for (String op : OPERATORS) {
			known |= op.equals(operator);
		}
		if (!known) {
			return null;
		}
		// Both like and not like end with like, so their values are always quoted, and no
		// wildcards are added.
		return column + " " + operator + " " + literal(fieldId, value == null ? "" : value, operator.endsWith("like"));
	}

	private String literal(String fieldId, String value, boolean isLike) {
		if (!isLike) {
			AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
			ValueType type = field == null ? null : field.getDataType();
			if (type == ValueType.INTEGER || type == ValueType.DOUBLE) {
				try {
					// Example: for an integer field, " 1e3" becomes 1000 and "12.50" stays 12.50;
					// a value that doesn't parse, including an empty one, falls through to a
					// quoted string.
					return new java.math.BigDecimal(value.trim()).toPlainString();
				} catch (NumberFormatException e) {
					// 不是数字时按字符串比较
				}
			}
		}
		// Single quotes are doubled, so it's becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}
}
