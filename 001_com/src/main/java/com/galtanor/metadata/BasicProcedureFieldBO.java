/*
 * Wraps a stored procedure result field as a field business object. The field is loaded by id or
 * taken as a given entity, and a placeholder tied to its procedure is used when the field has been
 * deleted. Unlike table fields, it reports no table, no table ids, no related fields and no
 * parameters, and its SQL part is null, so callers must not count on it producing SQL through
 * these methods.
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.ParamValue;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.util.FieldType;
import com.galtanor.util.TableFieldUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicProcedureFieldBO extends AbstractFieldBO  {
    private BasicProcedureField procField;

	
	@Override
	protected IField getField() {
		return procField;
	}
	
    public BasicProcedureFieldBO(BasicProcedureField procField) {
    	this.procField=procField;
    }

    public BasicProcedureFieldBO(Element node) {
        // Loads the field through the id attribute before applying the node's display settings.
        this(node.getAttribute("id"));
        this.loadBasicInfoFromXml(node);
        
    }    
    
    public BasicProcedureFieldBO(String id) {
        procField=GaltaNorDAOFactory.getBasicProcedureFieldDAO().load(id);
        // On the placeholder path, the procedure id is derived from the field id. A missing
        // procedure raises BOFException, here without a detail message.
        if(procField==null){
        	//过程字段已被删除时 构造一个占位的BasicProcedureField对象
        	procField=new BasicProcedureField();
        	procField.setId(id);
        	procField.setName("DeletedProcField");
        	String procId=TableFieldUtil.getProcedureIdByFieldId(id);
        	BasicProcedure proc=GaltaNorDAOFactory.getBasicProcedureDAO().load(procId);
        	if(proc==null){
        		throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST);
        	}
        	procField.setProcedure(proc);
        }
    }

	@Override
	public FieldType getFieldType() {
		return FieldType.PROC_FIELD;
	}

	@Override
	public String getId() {
		return procField.getId();
	}

	@Override
	public Set<String> getParameterIDs() {
		return new HashSet<String>();
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		return new HashSet<AbstractFieldBO>();
	}

	/**
	 * Returns null instead of a table, so callers that walk tables must check for it.
	 */
	@Override
	public AbstractTable getTable() {
		return null;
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
	public void setParametersValue(HashMap<String, ParamValue> parametersValue){
	}
	
	/**
	 * Returns null, so code that builds SQL from fields has to skip procedure fields or handle the
	 * null.
	 */
	public SQLPart getSQLPart(){
		return null;
	}

	public ValueType getDataType() {
		return procField.getDataType();
	}

	public String getName() {
		return procField.getName();
	}

	public String getBusinessViewId() {
		return null;
	}
}
