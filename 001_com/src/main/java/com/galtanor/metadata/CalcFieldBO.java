/*
 * Wraps a stored calculated field record, loaded by ID through the DAO factory or passed in, and
 * builds an Expression from its text at construction. Name, data type, grouping flag and
 * SQL-building flag come straight from the record. Alias, description and data format prefer
 * locally set values and otherwise fall back to the record. SQL, related fields, table IDs and
 * parameters are delegated to the expression, and parameter values passed in are forwarded to it.
 */
package com.galtanor.metadata;

import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.expression.Expression;
import com.galtanor.expression.ParamValue;
import com.galtanor.repository.CalcField;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.FieldType;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.TakePartInGroup;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 知识库中的计算字段: SQL和引用的表来自其表达式
 */
public class CalcFieldBO extends AbstractFieldBO implements ITakePartInGroup {
	/**
	 * Repository record supplying ID, name, type, flags and the expression text.
	 */
	private CalcField calcField;
	/**
	 * Built once from the record's text; SQL, related fields and parameters all come from it.
	 */
	private Expression expression;

	public CalcFieldBO(String id) {
		this(GaltaNorDAOFactory.getCalcFieldDAO().load(id));
	}

	public CalcFieldBO(CalcField calcField) {
		this.calcField = calcField;
		// getBusinessViewId() returns null here, so the expression is built with no view ID.
		this.expression = new Expression(calcField.getExpression(), getBusinessViewId());
	}

	public CalcFieldBO(Element node) {
		this(node.getAttribute("id"));
		// Runs after the record is loaded, so locally stored alias, description or format from the
		// element take precedence over the record's values.
		loadBasicInfoFromXml(node);
	}

	public Expression getExpression() {
		return expression;
	}

	@Override
	protected IField getField() {
		return calcField;
	}

	@Override
	public String getId() {
		return calcField.getId();
	}

	public String getName() {
		return calcField.getName();
	}

	@Override
	public String getAlias() {
		return StringUtil.isNullOrEmpty(alias) ? calcField.getAlias() : alias;
	}

	@Override
	public String getDesc() {
		return StringUtil.isNullOrEmpty(desc) ? calcField.getDesc() : desc;
	}

	@Override
	public String getDataFormat() {
		return StringUtil.isNullOrEmpty(dataFormat) ? calcField.getDataFormat() : dataFormat;
	}

	public ValueType getDataType() {
		return calcField.getDataType();
	}

	public TakePartInGroup getIsInGroup() {
		return calcField.getIsInGroup();
	}

	public boolean getIsBuildSql() {
		return calcField.getIsBuildSql();
	}

	public SQLPart getSQLPart() {
		// Takes the expression's SQL text and re-wraps it as a SQLFIELD part.
		return new SQLPart(SQLPartType.SQLFIELD, expression.getSQLPart().getSqlStr());
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		return expression.getRelatedFields();
	}

	@Override
	public Set<String> getTableIDs() {
		return expression.getRelatedTableIDs();
	}

	@Override
	public Element getXmlNode(Document doc) {
		// Only basic info is written, since everything else is reloaded from the record by ID.
		return getBasicXmlNode(doc);
	}

	@Override
	public AbstractTable getTable() {
		// Resolves the table from the first of the table IDs.
		return MetaDataRuntimeContext.getInstance().searchInnerTable(getFirstTableID());
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.CALC_FIELD;
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
		expression.setParametersValue(parametersValue);
	}

	@Override
	public Set<String> getParameterIDs() {
		return expression.getParameterIDs();
	}

	public String getBusinessViewId() {
		return null;
	}
}
