/*
 * Models one output column of a business view that points at a field of the view's main query,
 * either by a stored ID or by a field object set directly. Alias, description, data format and
 * data type fall back to the referenced field whenever the field's own value is null or empty. The
 * reference is looked up lazily through the metadata runtime context and then cached. Outside the
 * view, its SQL is just a result column name built from its own ID, and its single table ID is the
 * view ID.
 */
package com.galtanor.metadata;

import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.expression.ParamValue;
import com.galtanor.report.OrderByType;
import com.galtanor.repository.IField;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.FieldType;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.SessionUUIDGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 业务视图的输出字段, ID为"BizViewOutField.<视图ID>.<UUID>"; 引用主查询的一个选择字段. 在视图之外作为表达式项时,
 * 其SQL为视图结果中的列名(字段临时ID).
 */
public class BusinessViewOutputFieldBO extends AbstractFieldBO {
	/**
	 * Leading segment of output field IDs.
	 */
	public static final String ID_PREFIX = "BizViewOutField";

	private String id;
	private String businessViewId;
	private String name;
	private ValueType dataType;
	private String transformRule;
	/**
	 * Kept non-null by the XML constructor and the setter, so getXmlNode can always write
	 * orderby.name().
	 */
	private OrderByType orderby = OrderByType.NONE;
	/**
	 * Persisted as "ref-field-id"; holds an empty string when the XML attribute is absent, which
	 * getReferencedField treats as no reference.
	 */
	private String referencedFieldId;
	/**
	 * Cache of the resolved reference; it is not written to XML.
	 */
	private AbstractFieldBO referencedField;

	public BusinessViewOutputFieldBO(String id, String businessViewId, String name) {
		this.id = id;
		this.businessViewId = businessViewId;
		this.name = name;
	}

	/**
	 * DOM returns "" for absent attributes, so a missing data-type leaves dataType null and
	 * enables the fallback, and a missing orderby gives NONE. A non-empty but unknown name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public BusinessViewOutputFieldBO(Element node, String businessViewId) {
		loadBasicInfoFromXml(node);
		this.id = node.getAttribute("id");
		this.businessViewId = businessViewId;
		this.name = node.getAttribute("name");
		String type = node.getAttribute("data-type");
		this.dataType = type.length() == 0 ? null : ValueType.valueOf(type);
		this.transformRule = node.getAttribute("transform-rule");
		String order = node.getAttribute("orderby");
		this.orderby = order.length() == 0 ? OrderByType.NONE : OrderByType.valueOf(order);
		this.referencedFieldId = node.getAttribute("ref-field-id");
	}

	@Override
	public Element getXmlNode(Document doc) {
		// data-type is written only when set, so reloading keeps it null and the fallback to the
		// referenced type still applies.
		Element rtn = getBasicXmlNode(doc);
		rtn.setAttribute("name", name);
		if (dataType != null) {
			rtn.setAttribute("data-type", dataType.name());
		}
		setAttr(rtn, "transform-rule", transformRule);
		rtn.setAttribute("orderby", orderby.name());
		setAttr(rtn, "ref-field-id", referencedFieldId);
		return rtn;
	}

	@Override
	protected IField getField() {
		// No separate repository record backs this field, so the field itself is returned.
		return this;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		// Example: if the own alias is empty and the referenced field's alias is "Amount", the
		// result is "Amount". If no reference resolves, the own alias is returned even when it is
		// null or empty.
		return StringUtil.isNullOrEmpty(alias) && getReferencedField() != null ? getReferencedField().getAlias() : alias;
	}

	@Override
	public String getDesc() {
		return StringUtil.isNullOrEmpty(desc) && getReferencedField() != null ? getReferencedField().getDesc() : desc;
	}

	@Override
	public String getDataFormat() {
		return StringUtil.isNullOrEmpty(dataFormat) && getReferencedField() != null ? getReferencedField().getDataFormat() : dataFormat;
	}

	public ValueType getDataType() {
		// An explicitly set type overrides the referenced one.
		if (dataType == null && getReferencedField() != null) {
			return getReferencedField().getDataType();
		}
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getTransformRule() {
		return transformRule;
	}

	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	public OrderByType getOrderby() {
		return orderby;
	}

	public void setOrderby(OrderByType orderby) {
		// Null maps to NONE so the field stays non-null.
		this.orderby = orderby == null ? OrderByType.NONE : orderby;
	}

	public String getReferencedFieldId() {
		return referencedFieldId;
	}

	/**
	 * 引用字段: 已设置的字段对象, 否则按ID查找
	 */
	public AbstractFieldBO getReferencedField() {
		// The lookup runs only when nothing is cached and an ID is present. A null search result
		// is not cached, so the next call searches again.
		if (referencedField == null && !StringUtil.isNullOrEmpty(referencedFieldId)) {
			referencedField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(referencedFieldId);
		}
		return referencedField;
	}

	public void setReferencedField(AbstractFieldBO field) {
		// Keeps the ID and the object in step; passing null clears both and turns the fallbacks
		// off.
		this.referencedField = field;
		this.referencedFieldId = field == null ? null : field.getId();
	}

	public SQLPart getSQLPart() {
		// Uses the temporary column ID built from this field's own ID, not the referenced field's
		// SQL, because outside the view only the view's result column is visible.
		return new SQLPart(SQLPartType.SQLFIELD, SessionUUIDGenerator.buildFieldTempID(id));
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		Set<AbstractFieldBO> rtn = new HashSet<AbstractFieldBO>();
		// Reports itself rather than fields inside the view.
		rtn.add(this);
		return rtn;
	}

	@Override
	public Set<String> getTableIDs() {
		Set<String> rtn = new HashSet<String>();
		rtn.add(businessViewId);
		return rtn;
	}

	@Override
	public AbstractTable getTable() {
		// The table is resolved from the view ID each time.
		return MetaDataRuntimeContext.getInstance().searchInnerTable(businessViewId);
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.BUSINESSVIEW_OUTPUT_FIELD;
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
	}

	@Override
	public Set<String> getParameterIDs() {
		// Output fields carry no parameters of their own; setParametersValue ignores its input to
		// match.
		return new HashSet<String>();
	}

	public String getBusinessViewId() {
		return businessViewId;
	}
}
