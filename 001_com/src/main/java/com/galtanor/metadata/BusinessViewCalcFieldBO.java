/*
 * Holds a calculated field defined inside one business view. Instead of a stored entity, it keeps
 * its own name, expression, data type, grouping mode and SQL flag, and getField returns the object
 * itself. It is created either from a view id and name and then filled by setters, or read from an
 * XML node; getXmlNode writes that node back with the same attribute names. Unless an id was read
 * from XML, the id is derived on first read from the view id and name. SQL, related fields, table
 * ids and parameters all come from the expression.
 */
package com.galtanor.metadata;

import bof.util.JSONFields;
import bof.util.ValueType;

import com.galtanor.expression.Expression;
import com.galtanor.expression.ParamValue;
import com.galtanor.repository.IField;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.FieldType;
import com.galtanor.util.TakePartInGroup;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 业务视图中的计算字段
 */
@JSONFields(fields={"aggregateMethod","id","name","alias","desc","dataFormat","dataType","fieldType","isInGroup","expressionText","condition","buildSql"})
public class BusinessViewCalcFieldBO extends AbstractFieldBO implements ITakePartInGroup{

	// XML attribute holding the TakePartInGroup name; it is read with valueOf and written with
	// toString.
	public static final String ATTR_TAKE_PART_IN_GROUP="take-part-in-group";


	// XML attribute that is written only when SQL building is turned off.
	public static final String ATTR_BUILD_SQL="buildSql";
	
	
    private String ID;
	private String businessViewID;
	


	private String name;
    /**
     * 计算字段的表达式
     */
    private Expression expression;
    private ValueType dataType;
    
    /**
     * 作为条件时对应的条件表达式
     */
    private String condition;
    
    /**
     * take-part-in-group
     */
    private TakePartInGroup takePartInGroup;

	
	/**
	 * buildSql
	 */
	private boolean buildSql=true;
    
    
  
	public static final String ID_PREFIX="BizViewCalcField";
		
		
		@Override
		public String getId() {
			// A null or blank ID is replaced and cached on first read; for example, view V1 and
			// name profit give BizViewCalcField.V1.profit. Later setName calls do not change an id
			// that is already cached.
			if(ID==null||"".equals(ID.trim())){
				ID=ID_PREFIX+"."+businessViewID+"."+name;
			}
			return ID;
		}

	public BusinessViewCalcFieldBO(String businessViewID,String name) {
		this.businessViewID=businessViewID;
		this.name=name;
	}

    public BusinessViewCalcFieldBO(Element node) {
		// Base settings load first. The assignments below then set alias, desc and data format
		// straight from the node's attributes, which getAttribute returns as empty strings when
		// they are absent.
		this.loadBasicInfoFromXml(node);
		
		this.ID=node.getAttribute("id");
		this.name = node.getAttribute("name");
		this.alias=node.getAttribute("alias");
		this.desc=node.getAttribute("desc");
		// This constructor does not set businessViewID, so the expression receives null as its
		// view id.
		this.expression=new Expression(node.getAttribute("expr-text"),
				getBusinessViewId());
		this.dataType=ValueType.valueOf(node.getAttribute("data-type"));
		this.dataFormat=node.getAttribute("data-format");
		this.takePartInGroup=TakePartInGroup.valueOf(node.getAttribute(ATTR_TAKE_PART_IN_GROUP));
		String bs=node.getAttribute(ATTR_BUILD_SQL);
		// Only the exact text false turns SQL building off. A missing attribute or any other value
		// keeps the default of true.
		if("false".equals(bs)){
			this.buildSql=false;
		}
	 }

    @Override
    public Element getXmlNode(Document doc){
	        Element rtn=this.getBasicXmlNode(doc);
	        rtn.setAttribute("name",this.getName());
	        rtn.setAttribute("type",FieldType.BUSINESSVIEW_CALC_FIELD.toString());
	        rtn.setAttribute("expr-text",this.expression.getExpressionText());
	        rtn.setAttribute("data-type",this.getDataType().toString());
	        rtn.setAttribute(ATTR_TAKE_PART_IN_GROUP,this.takePartInGroup.toString());
	        // The flag is written only when false, which matches the reader, since the reader
	        // treats a missing attribute as true.
	        if(!this.buildSql){
	        	rtn.setAttribute(ATTR_BUILD_SQL,"false");
	        }
        return rtn;
    }


	
	@Override
	public Set<String> getParameterIDs() {
		 return expression.getParameterIDs();
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
        expression.setParametersValue(parametersValue);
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
	public AbstractTable getTable(){
		  return MetaDataRuntimeContext.getInstance().searchInnerTable(getFirstTableID());
	  }
	
	@Override
	public FieldType getFieldType(){
		return FieldType.BUSINESSVIEW_CALC_FIELD;
	}

	
	
	@Override
	public String getDataFormat() {
		       return this.dataFormat;
	}

	
	
	
	

	public SQLPart getSQLPart(){
		return this.expression.getSQLPart();
	}
	

	public String getName() {
		return this.name;
	}

	@Override
	public String getAlias() {
		// Only null falls back to the name. An empty alias read from XML is returned as it is.
		if(this.alias==null){
			return this.getName();
		}else{
			return this.alias;
		}
	}

	@Override
	public String getDesc() {
		return this.desc;
	}

	
	// The id cannot be assigned from outside, because getId derives it.
	public void setId(String id) {
		//do nothing
	}

	public void setName(String name) {
		this.name=name;
	}

	@Override
	public void setAlias(String alias) {
		this.alias=alias;
	}

	@Override
	public void setDesc(String desc) {
		this.desc=desc;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	public Expression getExpression() {
		return expression;
	}

	public void setExpressionText(String expText) {
		// Replaces the whole expression, building it against this view's id.
		this.expression=new Expression(expText,getBusinessViewId());
		
	}

	@Override
	public void setDataFormat(String format) {
		this.dataFormat=format;
	}

	public void setIsInGroup(TakePartInGroup takePartInGroup){
		this.takePartInGroup=takePartInGroup;
	}

	public TakePartInGroup getIsInGroup(){
		return this.takePartInGroup;
	}
	public ValueType getDataType() {
		return this.dataType;
	}
	public void setDataType(ValueType dataType) {
		this.dataType= dataType;
	}
	public String getExpressionText() {
		return getExpression().getExpressionText();
	}
	
	
	@Override
	protected IField getField() {
		// The BO serves as its own field record, so base-class code that reads getField sees these
		// getters.
		return this;
	}


	public boolean isBuildSql() {
		return buildSql;
	}

	public void setBuildSql(boolean buildSql) {
				this.buildSql = buildSql;
	}

	public String getBusinessViewId() {
		return this.businessViewID;
	}

	

	
}
