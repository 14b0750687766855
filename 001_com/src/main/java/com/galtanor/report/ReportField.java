/*
 * Wraps one field element, and every attribute read and write goes straight to that DOM element,
 * so holders of the same element see each change. Getters for name, data type, format and
 * transform rule prefer the element's own attribute and otherwise ask the business view field.
 * That field is looked up by id through the runtime metadata context on first need and then
 * cached. Equality is element identity.
 */
package com.galtanor.report;

import bof.util.JSONFields;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.repository.IField;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.SessionUUIDGenerator;

import org.w3c.dom.Element;

/**
 * 报表输出字段，保存在报表XML的output-fields下的field节点中；
 * 未单独设置的名称、类型、格式与转换规则取自业务视图输出字段
 */
@JSONFields(fields = { "id", "name", "alias", "dataType", "dataFormat", "transformRule", "aggregateMethod" })
public class ReportField extends XmlObject implements IField {
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_FORMAT = "format";
	private static final String ATTR_DATA_TYPE = "data-type";
	private static final String ATTR_TRANSFORM_RULE = "transform-rule";
	private static final String ATTR_AGGREGATE = "aggregate";
	private static final String ATTR_RAW_ALIAS = "raw-alias";

	private BusinessViewOutputFieldBO businessViewField;
	// Set only by setRawSqlFieldId and kept in memory, not in the element, so a new wrapper over
	// the same element starts false again.
	private boolean rawSqlField;

	public ReportField(Element elem) {
		super(elem);
	}

	public String getId() {
		return elem.getAttribute(ATTR_ID);
	}

	public void setId(String id) {
		elem.setAttribute(ATTR_ID, id);
		// Clears the cached business view field so that the next access looks up the new id.
		businessViewField = null;
		rawSqlField = false;
	}

	/**
	 * 自定义SQL的文本字段id，这种字段没有业务视图输出字段
	 */
	public void setRawSqlFieldId(String id) {
		elem.setAttribute(ATTR_ID, id);
		businessViewField = null;
		rawSqlField = true;
	}

	public String getName() {
		// hasAttribute decides the fallback here. An attribute that is present but empty still
		// wins and yields an empty name; only absence falls back. Format and transform rule behave
		// the same.
		if (elem.hasAttribute(ATTR_NAME)) {
			return elem.getAttribute(ATTR_NAME);
		}
		BusinessViewOutputFieldBO field = getBusinessViewField();
		return field == null ? null : field.getName();
	}

	public void setName(String name) {
		elem.setAttribute(ATTR_NAME, name);
	}

	public String getAlias() {
		return elem.getAttribute(ATTR_ALIAS);
	}

	public void setAlias(String alias) {
		// Null is stored as an empty attribute; getAlias returns an empty string whether the
		// attribute is empty or absent.
		elem.setAttribute(ATTR_ALIAS, alias == null ? "" : alias);
	}

	public void setAliasFromRawQuery(String alias) {
		// Written to a separate attribute, which getAlias does not read.
		elem.setAttribute(ATTR_RAW_ALIAS, alias == null ? "" : alias);
	}

	public ValueType getDataType() {
		String type = elem.getAttribute(ATTR_DATA_TYPE);
		// Unlike name, an empty data-type attribute also falls back to the business view field. A
		// non-empty value that is not an enum name makes valueOf throw.
		if (!StringUtil.isNullOrEmpty(type)) {
			return ValueType.valueOf(type);
		}
		BusinessViewOutputFieldBO field = getBusinessViewField();
		return field == null ? null : field.getDataType();
	}

	public void setDataType(ValueType dataType) {
		if (dataType == null) {
			// Removing the attribute, not blanking it, lets the getter fall back again.
			elem.removeAttribute(ATTR_DATA_TYPE);
		} else {
			elem.setAttribute(ATTR_DATA_TYPE, dataType.name());
		}
	}

	public String getDataFormat() {
		if (elem.hasAttribute(ATTR_FORMAT)) {
			return elem.getAttribute(ATTR_FORMAT);
		}
		BusinessViewOutputFieldBO field = getBusinessViewField();
		return field == null ? null : field.getDataFormat();
	}

	public void setFormat(String format) {
		if (format == null) {
			elem.removeAttribute(ATTR_FORMAT);
		} else {
			elem.setAttribute(ATTR_FORMAT, format);
		}
	}

	public String getTransformRule() {
		if (elem.hasAttribute(ATTR_TRANSFORM_RULE)) {
			return elem.getAttribute(ATTR_TRANSFORM_RULE);
		}
		BusinessViewOutputFieldBO field = getBusinessViewField();
		return field == null ? null : field.getTransformRule();
	}

	public void setTransformRule(String rule) {
		if (rule == null) {
			elem.removeAttribute(ATTR_TRANSFORM_RULE);
		} else {
			elem.setAttribute(ATTR_TRANSFORM_RULE, rule);
		}
	}

	public AggregateMethod getAggregateMethod() {
		String method = elem.getAttribute(ATTR_AGGREGATE);
		// Absent or empty means NULL, and the setter writes NULL's name for a null method, so a
		// round trip returns NULL.
		return StringUtil.isNullOrEmpty(method) ? AggregateMethod.NULL : AggregateMethod.valueOf(method);
	}

	public void setAggregateMethod(AggregateMethod method) {
		elem.setAttribute(ATTR_AGGREGATE, method == null ? AggregateMethod.NULL.name() : method.name());
	}

	/**
	 * 字段在SQL结果与缓存表中的列名
	 */
	public String getTempId() {
		return SessionUUIDGenerator.buildFieldTempID(getId());
	}

	/**
	 * 业务视图输出字段所引用字段的id
	 */
	public String getRefId() {
		BusinessViewOutputFieldBO field = getBusinessViewField();
		return field == null ? null : field.getReferencedFieldId();
	}

	public BusinessViewOutputFieldBO getBusinessViewField() {
		// Looks up only when nothing is cached, the field is not raw SQL and the id is non-empty.
		// A result that is not a BusinessViewOutputFieldBO is not cached, so the next call
		// searches again.
		if (businessViewField == null && !rawSqlField && !StringUtil.isNullOrEmpty(getId())) {
			AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(getId());
			if (field instanceof BusinessViewOutputFieldBO) {
				businessViewField = (BusinessViewOutputFieldBO) field;
			}
		}
		return businessViewField;
	}

	/**
	 * 同一字段节点的两个对象相等
	 */
	@Override
	public boolean equals(Object obj) {
		// Two wrappers are equal only when they share the same element object; equal XML in
		// different elements does not count.
		return obj instanceof ReportField && ((ReportField) obj).elem == elem;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(elem);
	}
}
