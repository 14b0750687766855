/*
 * Adapts a JavaQueryOutputField into the AbstractFieldBO model so that a Java query's output
 * columns can be selected like other fields. Identity, name and data type all come from the
 * wrapped output field, and the SQL it contributes is just that field's name. It reports no
 * tables, no parameters and no owning table, so table and parameter collection treats it as
 * standalone.
 */
package com.galtanor.metadata;

import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.expression.ParamValue;
import com.galtanor.util.FieldType;
import com.galtanor.util.SQLPartType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Java查询的选择字段, ID为"<Java查询定义ID>.<输出字段名>"; 其SQL为输出字段名
 */
public class JavaQueryFieldBO extends AbstractFieldBO {
	private String defineId;
	private JavaQueryOutputField field;

	public JavaQueryFieldBO(String defineId, JavaQueryOutputField field) {
		this.defineId = defineId;
		this.field = field;
	}

	@Override
	public JavaQueryOutputField getField() {
		return field;
	}

	@Override
	public String getId() {
		// The id is composed on each call from the define id and the current field name; define
		// "Q1" and field "amount" give "Q1.amount".
		return defineId + "." + field.getName();
	}

	public String getName() {
		return field.getName();
	}

	@Override
	public String getAlias() {
		// An alias set on this object wins; a null or empty one falls back to the output field's
		// alias.
		return StringUtil.isNullOrEmpty(alias) ? field.getAlias() : alias;
	}

	public ValueType getDataType() {
		return field.getDataType();
	}

	public SQLPart getSQLPart() {
		return new SQLPart(SQLPartType.SQLFIELD, field.getName());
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
		return getBasicXmlNode(doc);
	}

	@Override
	public AbstractTable getTable() {
		return null;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.JAVA_QUERY_DEFINE_FIELD;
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
