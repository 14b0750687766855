/*
 * Base class for the queries of a business view. It holds the owning view, an ordered list of
 * select fields and an expression that is built lazily. Every change to the relation or the select
 * fields goes through changed, which drops the cached expression and, for the main query, tells
 * the view to resync its output fields. Subclasses build the expression and read and write their
 * own XML, while getXmlNode and loadFromXml handle the shared attributes and the select list
 * around them. Static helpers read and write the child elements, parameter maps and text used by
 * subclasses and by the view.
 */
package com.galtanor.metadata;

import bof.util.JSONFields;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.expression.Expression;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.QueryRelationType;
import com.galtanor.util.QueryType;
import com.galtanor.util.SessionUUIDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 业务视图中的一个查询, ID为"Query.<视图ID>.<序号>". 其表达式是查询的SQL; 主查询的选择字段以输出字段的临时ID为列别名.
 */
@JSONFields(fields = { "id", "viewId", "queryRelation", "queryType" })
public abstract class AbstractQuery {
	public static final String EL_QUERY = "query";

	protected String id;
	protected String viewId;
	protected QueryRelationType queryRelation = QueryRelationType.MAIN;
	// Transient, so it can be null, which changed, getColumnAlias and createSelectFieldFromXml all
	// check for.
	protected transient BusinessViewBO view;
	protected List<AbstractFieldBO> selectFields = new ArrayList<AbstractFieldBO>();
	private Expression expression;

	protected AbstractQuery(BusinessViewBO view, String id) {
		// view must not be null, because its ID is read on the next line.
		this.view = view;
		this.viewId = view.getId();
		this.id = id;
	}

	public abstract QueryType getQueryType();

	/**
	 * 由查询内容构建表达式(查询的SQL)
	 */
	protected abstract Expression buildExpression();

	protected abstract void loadXml(Element node);

	protected abstract void saveXml(Element node);

	public String getId() {
		return id;
	}

	public String getViewId() {
		return viewId;
	}

	public QueryRelationType getQueryRelation() {
		return queryRelation;
	}

	public void setQueryRelation(QueryRelationType queryRelation) {
		this.queryRelation = queryRelation;
		changed();
	}

	public void setSelectFieldsChanged(boolean selectFieldsChanged) {
		// Passing false does nothing; only true drops the cached expression.
		if (selectFieldsChanged) {
			changed();
		}
	}

	/**
	 * 查询内容改变: 丢弃缓存的表达式, 主查询还同步视图的输出字段
	 */
	protected void changed() {
		expression = null;
		if (queryRelation == QueryRelationType.MAIN && view != null) {
			view.queryChanged(this);
		}
	}

	public Expression getExpression() {
		// Built on first use and reused until changed clears it.
		if (expression == null) {
			expression = buildExpression();
		}
		return expression;
	}

	public String getExpressionText() {
		return getExpression().getExpressionText();
	}

	public Set<String> getParameterIDList() {
		return getExpression().getParameterIDs();
	}

	public List<AbstractFieldBO> getSelectFields() {
		return selectFields;
	}

	public AbstractFieldBO getSelectField(String fieldId) {
		for (AbstractFieldBO f : selectFields) {
			if (f.getId().equals(fieldId)) {
				return f;
			}
		}
		return null;
	}

	public void addSelectField(AbstractFieldBO field) {
		selectFields.add(field);
		changed();
	}

	public void removeSelectField(String fieldId) {
		// getSelectField returns null for an unknown ID, so the list stays as it is, but changed
		// is still called.
		selectFields.remove(getSelectField(fieldId));
		changed();
	}

	public void removeAllSelectField() {
		selectFields.clear();
		changed();
	}

	/**
	 * 选择字段的表达式文本, 字段间以逗号分隔
	 */
	public String getSelectPartExpressionText() {
		StringBuilder buf = new StringBuilder();
		for (AbstractFieldBO f : selectFields) {
			// For example, fields F1 and F2 give ^C_F1^,^C_F2^.
			buf.append(buf.length() > 0 ? "," : "").append("^C_").append(f.getId()).append('^');
		}
		return buf.toString();
	}

	/**
	 * 主查询中选择字段的列别名: 引用它的输出字段的临时ID
	 */
	protected String getColumnAlias(AbstractFieldBO field) {
		// Sub-queries and queries without a view get no column alias.
		if (queryRelation != QueryRelationType.MAIN || view == null) {
			return null;
		}
		BusinessViewOutputFieldBO out = view.getWorkspace().getOutputFieldByReferencedFieldId(field.getId());
		// Null when no output field references this field.
		return out == null ? null : SessionUUIDGenerator.buildFieldTempID(out.getId());
	}

	Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_QUERY);
		rtn.setAttribute("id", id);
		rtn.setAttribute("type", getQueryType().name());
		rtn.setAttribute("relation", queryRelation.name());
		Element select = doc.createElement("select");
		for (AbstractFieldBO f : selectFields) {
			select.appendChild(f.getXmlNode(doc));
		}
		rtn.appendChild(select);
		// Subclass content is appended after the select element.
		saveXml(rtn);
		return rtn;
	}

	void loadFromXml(Element node) {
		// The relation attribute must be present; valueOf throws on an empty or unknown value.
		queryRelation = QueryRelationType.valueOf(node.getAttribute("relation"));
		Element select = XmlUtility.getChildElementByTagName(node, "select");
		if (select != null) {
			NodeList list = select.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				// Text nodes and other non-element nodes between field elements are skipped.
				if (list.item(i) instanceof Element) {
					AbstractFieldBO f = createSelectFieldFromXml((Element) list.item(i));
					if (f != null) {
						// Fields are added directly rather than through addSelectField, so loading
						// neither calls changed nor resyncs the view; fields that cannot be
						// resolved are left out.
						selectFields.add(f);
					}
				}
			}
		}
		// Runs after the select fields are loaded, so the subclass reading sees the full select
		// list.
		loadXml(node);
	}

	protected AbstractFieldBO createSelectFieldFromXml(Element el) {
		// A calc field of the view takes priority over a global field with the same ID.
		AbstractFieldBO f = view == null ? null : view.getBusinessViewCalcField(el.getAttribute("id"));
		if (f == null) {
			f = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(el.getAttribute("id"));
		}
		if (f != null) {
			// Applies this element's alias, description, format and aggregate overrides to the
			// field that was found.
			f.loadBasicInfoFromXml(el);
		}
		return f;
	}

	/**
	 * 名为name的子元素的各个子元素，没有该子元素时为空
	 */
	static List<Element> children(Element node, String name) {
		List<Element> rtn = new ArrayList<Element>();
		Element parent = XmlUtility.getChildElementByTagName(node, name);
		// Only direct children are visited; nested elements are not descended into.
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				rtn.add((Element) n);
			}
		}
		return rtn;
	}

	/**
	 * 读param-map：每个子元素的keyAttr属性映射到其param属性
	 */
	static void loadParamMap(Element node, String keyAttr, Map<String, String> paramMap) {
		for (Element el : children(node, "param-map")) {
			// When keys repeat, the last element's param wins.
			paramMap.put(el.getAttribute(keyAttr), el.getAttribute("param"));
		}
	}

	static void addParamMap(Element node, String keyAttr, Map<String, String> paramMap) {
		// A param-map element is always appended, and it stays empty when the map is empty.
		Element map = node.getOwnerDocument().createElement("param-map");
		for (Map.Entry<String, String> e : paramMap.entrySet()) {
			Element el = node.getOwnerDocument().createElement("map");
			el.setAttribute(keyAttr, e.getKey());
			el.setAttribute("param", e.getValue());
			map.appendChild(el);
		}
		node.appendChild(map);
	}

	static String childText(Element node, String name) {
		Element el = XmlUtility.getChildElementByTagName(node, name);
		// A missing element reads as an empty string, and addChildText skips empty text when
		// writing.
		return el == null ? "" : el.getTextContent();
	}

	static void addChildText(Element node, String name, String text) {
		// Null or empty text writes no element at all.
		if (!StringUtil.isNullOrEmpty(text)) {
			Element el = node.getOwnerDocument().createElement(name);
			el.setTextContent(text);
			node.appendChild(el);
		}
	}
}
