/*
 * Wraps a stored BasicField, a physical table column, as a field business object that renders in
 * SQL as a column qualified by its table's temporary alias. The object is built from a field id,
 * from an XML node, or from an entity that is already loaded. When the id no longer loads, a
 * placeholder entity still bound to the owning table is used, so SQL and table lookups keep
 * working. An alias, description or data format set on the BO takes priority over the entity's own
 * value. A plain column has no parameters and relates only to itself and its one table.
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.util.StringUtil;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.ParamValue;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.util.FieldType;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.TableFieldUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicFieldBO extends AbstractFieldBO implements Serializable{
	private static final long serialVersionUID = -589680020343870069L;
	private static final String VERSION = "$Revision: 1.9 $";
	
    /**
     * BasicField对应的实体.
     */
    private BasicField basicField;
    

	
	@Override
	protected IField getField() {
		return basicField;
	}

    /**
     * Loads the field by id. If the field is gone, a placeholder named DeletedField is built and
     * given the table derived from the field id. If that table is gone as well, a BOFException is
     * thrown with the field id in its detail.
     */
    public BasicFieldBO(String ID) {
    	BasicField field=GaltaNorDAOFactory.getBasicFieldDAO().load(ID);
    	if(field!=null){
    		basicField=field;
        }else{
        	//基础字段已被删除时 构造一个占位的BasicField对象
        	basicField=new BasicField();
        	basicField.setId(ID);
        	basicField.setName("DeletedField");
        	String tableID = TableFieldUtil.getTableIdByFieldId(ID);
    		BasicTable table=GaltaNorDAOFactory.getBasicTableDAO().load(tableID);
    		if( table == null ){
    			throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail("字段ID:"+ID);
    		}
            basicField.setTable(table);
        }
    }

    public BasicFieldBO(BasicField field) {
    	basicField = field;
    }

    public BasicFieldBO(Element node) {
        // The id attribute loads the entity first, and loadBasicInfoFromXml then lays the node's
        // display settings over it.
        this(node.getAttribute("id"));
        loadBasicInfoFromXml(node);
        
    }


    /**
     * 获取当前字段所属的BasicTable
     * @return BasicTable 所属的BasicTable或null
     */
    private BasicTable getBasicTable(){
    	return basicField.getTable();
    }

	public SQLPart getSQLPart() {
		// The qualifier comes from buildTableTempID on the table id, the same call
		// BasicTableBO.getSQLPart uses for the table alias, so the column matches the FROM entry.
		// For example, temp id T and column AMOUNT give T.AMOUNT.
		String sqlStr = SessionUUIDGenerator.buildTableTempID(getBasicTable().getId()) + "." + getField().getName();
		SQLPart sqlPart = new SQLPart(SQLPartType.SQLFIELD, sqlStr);
		return sqlPart;
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		Set relatedFieldSet = new HashSet();
		relatedFieldSet.add(this);
		return relatedFieldSet;
	}


	@Override
	public Set<String> getTableIDs() {
		Set<String> tableIDset = new HashSet<String>();
		tableIDset.add(getBasicTable().getId());
		return tableIDset;
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element el = getBasicXmlNode(doc);
		return el;
	}

	@Override
	public AbstractTable getTable() {
		// Builds a new BasicTableBO on every call, which reloads the table by id instead of
		// reusing the entity's table object.
		BasicTableBO table=new BasicTableBO(getBasicTable().getId());
		return table;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.BASIC_FIELD;
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue){
	}

	@Override
	public HashSet getParameterIDs() {
		return new HashSet();
	}

	public ValueType getDataType() {
		return basicField.getDataType();
	}

	@Override
	public String getId() {
		return basicField.getId();
	}


	@Override
	public String getAlias() {
		// A null or empty override on the BO falls back to the stored field's alias. Description
		// and data format below follow the same rule.
		if(StringUtil.isNullOrEmpty(super.getAlias())){
			return basicField.getAlias();
		}
		return super.getAlias();
				
	}

	@Override
	public String getDesc() {
		if(StringUtil.isNullOrEmpty(super.getDesc())){
			return basicField.getDesc();
		}
		return super.getDesc();
	}



	@Override
	public String getDataFormat() {
		if(StringUtil.isNullOrEmpty(super.getDataFormat())){
			return basicField.getDataFormat();
		}
		return super.getDataFormat();
	}

	public String getName() {
		return basicField.getName();
	}

	public String getBusinessViewId() {
		return null;
	}
	
}
