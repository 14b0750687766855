/*
 * Wraps a stored business attribute, a field defined by an expression, as a field business object.
 * The expression is built once at construction from the attribute's expression text. It then
 * drives SQL generation, related fields, table ids and parameter handling. A deleted attribute
 * becomes a placeholder with an empty expression and automatic grouping. Group participation and
 * the build-SQL flag are read from the stored entity.
 */
package com.galtanor.metadata;

import bof.util.ValueType;

import com.galtanor.expression.Expression;
import com.galtanor.expression.ParamValue;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.FieldType;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.TakePartInGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BusinessAttributeBO extends AbstractFieldBO implements ITakePartInGroup,Serializable{
    /**
     * Every constructor assigns this, so it is non-null once construction finishes.
     */
    private Expression expression = null;
    private BusinessAttribute basicField = null;

    public  Expression getExpression(){
    	return expression;
    }
    
    public BusinessAttributeBO(String id) {
    	BusinessAttribute tmp = GaltaNorDAOFactory.getBusinessAttributeDAO().load(id);
    	if(tmp != null){
    		basicField = tmp;
    		// getBusinessViewId returns null here, so the expression carries no business view id.
    		expression = new Expression(tmp.getExpressionText(),getBusinessViewId());
    	}else{
    		//业务属性已被删除时 构造一个占位的BusinessAttribute对象
    		basicField = new BusinessAttribute();
    		basicField.setId(id);
    		basicField.setName("DeletedAttribute");
    		// AUTO grouping and an empty expression let the placeholder still answer grouping and
    		// expression calls.
    		basicField.setIsInGroup(TakePartInGroup.AUTO);
    		expression = new Expression("",getBusinessViewId());
    	}
    }

    public BusinessAttributeBO(BusinessAttribute field) {
    	basicField = field;
    	expression = new Expression(field.getExpressionText(),getBusinessViewId());
    }


    public BusinessAttributeBO(Element node) {
        this(node.getAttribute("id"));
        this.loadBasicInfoFromXml(node);
    }

	@Override
	protected IField getField() {
		return basicField;
	}

	public SQLPart getSQLPart() {
		// The expression's SQL text is wrapped again as SQLFIELD, so the attribute is handled as a
		// selectable field rather than raw SQL.
		String sqlStr = expression.getSQLPart().getSqlStr();
		SQLPart rtn = new SQLPart(SQLPartType.SQLFIELD, sqlStr);
		return rtn;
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
		Element rtn=this.getBasicXmlNode(doc);
		return rtn;
	}

	@Override
	public AbstractTable getTable() {
		// The table is resolved through the runtime context from the first related table id, not
		// loaded from the repository.
		return MetaDataRuntimeContext.getInstance().searchInnerTable(getFirstTableID());
	}

	@Override
	public Set<String> getParameterIDs() {
		return expression.getParameterIDs();
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue){
		// Passes the values straight to the expression, which also serves getParameterIDs and
		// getSQLPart.
		expression.setParametersValue(parametersValue);
	}
	
	@Override
	public FieldType getFieldType(){
		return FieldType.BUSINESS_ATTRIBUTE;
	}

	public ValueType getDataType() {
		return basicField.getDataType();
	}

	

	@Override
	public String getId(){
		return basicField.getId();
	}
	
	public String getName(){
		return basicField.getName();
	}
	
	public TakePartInGroup getIsInGroup(){
		return basicField.getIsInGroup();
	}

	
	public boolean getIsBuildSql(){
		return basicField.getIsBuildSql();
		
	}

	
	public String getBusinessViewId(){
		return null;
	}
}
