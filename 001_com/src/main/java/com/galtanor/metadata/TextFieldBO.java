/*
 * Treats a bare piece of text as a field, so the text goes into SQL unchanged. It is its own
 * IField, belongs to no table and uses no parameters, and its value type is UNKNOWN until set.
 * getXmlNode adds the data type to the basic node.
 */
package com.galtanor.metadata;

import bof.util.ValueType;

import com.galtanor.expression.ParamValue;
import com.galtanor.repository.IField;
import com.galtanor.util.FieldType;
import com.galtanor.util.SQLPartType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 文本伪字段, ID为"TEXT_FIELD.<文本>": SQL即文本本身(如SQL查询结果的列名)
 */
public class TextFieldBO extends AbstractFieldBO {
	public static final String ID_PREFIX = "TEXT_FIELD.";

	private String text;
	private ValueType dataType = ValueType.UNKNOWN;

	public TextFieldBO(String text) {
		this.text = text;
	}

	@Override
	protected IField getField() {
		return this;
	}

	@Override
	public String getId() {
		// The id is the prefix followed by the raw text, e.g. "TEXT_FIELD.total" for text "total".
		return ID_PREFIX + text;
	}

	public String getName() {
		return text;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public SQLPart getSQLPart() {
		// The SQL is the text itself, so whatever the text holds is emitted as a field reference
		// in the built query.
		return new SQLPart(SQLPartType.SQLFIELD, text);
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		Set<AbstractFieldBO> rtn = new HashSet<AbstractFieldBO>();
		rtn.add(this);
		return rtn;
	}

	@Override
	public Set<String> getTableIDs() {
		return new HashSet<String>();
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element rtn = getBasicXmlNode(doc);
		rtn.setAttribute("data-type", dataType.name());
		return rtn;
	}

	@Override
	public AbstractTable getTable() {
		return null;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.TEXT_FIELD;
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
	}

	@Override
	public Set<String> getParameterIDs() {
		return new HashSet<String>();
	}

	public String getBusinessViewId() {
		return null;
	}
}
