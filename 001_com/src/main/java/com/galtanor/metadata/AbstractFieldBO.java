/*
 * Base class for runtime fields that are used as expression items. Subclasses supply identity,
 * type, tables and the full XML form. This class holds per-use overrides of alias, description,
 * data format and aggregate method. loadBasicInfoFromXml reads these overrides from a field
 * element and getBasicXmlNode writes them back together with id and field type, so the two methods
 * must agree on attribute names.
 */
package com.galtanor.metadata;

import bof.util.JSONFields;
import bof.util.ValueType;

import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.ParamValue;
import com.galtanor.repository.IField;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.FieldType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 运行时字段的基类: 可作为表达式项, 带有覆盖实体的别名、描述、数据格式以及输出聚合方式
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "dataType", "dataFormat", "aggregateMethod", "fieldType" })
public abstract class AbstractFieldBO implements IExpressionItem, IField {
	public static final String EL_FIELD = "field";

	protected String alias;
	protected String desc;
	protected String dataFormat;
	// Never null: setAggregateMethod maps null to NULL, and a value of NULL means no
	// aggregate-method attribute is written.
	protected AggregateMethod aggregateMethod = AggregateMethod.NULL;

	protected abstract IField getField();

	public abstract String getId();

	public abstract String getName();

	public abstract ValueType getDataType();

	public abstract Set<AbstractFieldBO> getRelatedFields();

	public abstract Set<String> getTableIDs();

	public abstract Element getXmlNode(Document doc);

	public abstract AbstractTable getTable();

	public abstract FieldType getFieldType();

	public abstract void setParametersValue(HashMap<String, ParamValue> parametersValue);

	public abstract Set<String> getParameterIDs();

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public AggregateMethod getAggregateMethod() {
		return aggregateMethod;
	}

	public void setAggregateMethod(AggregateMethod aggregateMethod) {
		this.aggregateMethod = aggregateMethod == null ? AggregateMethod.NULL : aggregateMethod;
	}

	/**
	 * 读取xml中覆盖实体的别名、描述、数据格式和聚合方式
	 */
	protected void loadBasicInfoFromXml(Element node) {
		// DOM getAttribute returns an empty string for a missing attribute, so absent overrides
		// read back as empty strings, not null.
		alias = node.getAttribute("alias");
		desc = node.getAttribute("desc");
		dataFormat = node.getAttribute("data-format");
		String aggr = node.getAttribute("aggregate-method");
		// An empty attribute means no aggregation; an unknown name makes valueOf throw
		// IllegalArgumentException.
		setAggregateMethod(aggr.length() == 0 ? null : AggregateMethod.valueOf(aggr));
	}

	protected Element getBasicXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_FIELD);
		rtn.setAttribute("id", getId());
		rtn.setAttribute("type", getFieldType().name());
		setAttr(rtn, "alias", alias);
		setAttr(rtn, "desc", desc);
		setAttr(rtn, "data-format", dataFormat);
		if (aggregateMethod != AggregateMethod.NULL) {
			rtn.setAttribute("aggregate-method", aggregateMethod.name());
		}
		return rtn;
	}

	static void setAttr(Element el, String name, String value) {
		// A null value writes no attribute, but an empty string is written as an empty attribute.
		if (value != null) {
			el.setAttribute(name, value);
		}
	}

	protected String getFirstTableID() {
		Iterator<String> it = getTableIDs().iterator();
		// Returns the first ID in the set's iteration order, or null when the field has no tables.
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public String toString() {
		SQLPart part = getSQLPart();
		// The SQL text is preferred; the name is used when there is no SQL part.
		return part == null ? getName() : part.getSqlStr();
	}
}
