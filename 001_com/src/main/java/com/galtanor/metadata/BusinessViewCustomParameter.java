/*
 * Extends the repository Parameter with a business view binding and an XML form. It is built
 * either from a view id, name, alias and description, or from a customparam node whose attributes
 * fill every property. getXmlNode writes the same attribute names back. getId always derives the
 * id from the view id and name, whatever id was stored.
 */
package com.galtanor.metadata;

import bof.util.ValueType;

import com.galtanor.repository.Parameter;
import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BusinessViewCustomParameter extends Parameter{
	
	public static final String EL_CUSTOMPARAM="customparam";
	
	private String businessViewId="";
	
	public BusinessViewCustomParameter(String businessViewId,String name,String alias,String desc){
		this.businessViewId=businessViewId;
		this.setName(name);
		this.setAlias(alias);
		this.setDesc(desc);
	}

	public BusinessViewCustomParameter(Element node,String businessViewId){
		this.businessViewId=businessViewId;
		this.setId(node.getAttribute("id"));
		this.setName(node.getAttribute("name"));
		this.setAlias(node.getAttribute("alias"));
		this.setDesc(node.getAttribute("desc"));

		// The type, stand-by, default and component attributes must hold names that valueOf
		// accepts. Boolean.valueOf below yields true only for the text true in any letter case, so
		// a missing flag reads as false.
		this.setType(ValueType.valueOf(node.getAttribute("type")));
		this.setStandByType(ParamExprType.valueOf(node.getAttribute("standbytype")));
		this.setStandByValue(node.getAttribute("standbyvalue"));
		this.setDefaultType(ParamExprType.valueOf(node.getAttribute("defaulttype")));
		this.setDefaultValue(node.getAttribute("defaultvalue"));

		this.setDisplay(Boolean.valueOf(node.getAttribute("display")));
		this.setManual(Boolean.valueOf(node.getAttribute("manual")));
		this.setComponentDefine(node.getAttribute("componentdefine"));
		this.setComponentType(ComponentType.valueOf(node.getAttribute("componenttype")));
		
		
	}
	public Element getXmlNode(Document doc){
		Element rtn=doc.createElement("customparam");
		rtn.setAttribute("id",this.getId());
		rtn.setAttribute("name",this.getName());
		rtn.setAttribute("alias",this.getAlias());
		rtn.setAttribute("desc",this.getDesc());
		// type, standByType, defaultType and componentType are converted to strings here. A
		// parameter made with the four-argument constructor therefore needs all four set before
		// this is called.
		rtn.setAttribute("type",this.getType().toString());
		rtn.setAttribute("standbytype",this.getStandByType().toString());
		rtn.setAttribute("standbyvalue",this.getStandByValue());
		rtn.setAttribute("defaulttype",this.getDefaultType().toString());
		rtn.setAttribute("defaultvalue",this.getDefaultValue());
		rtn.setAttribute("display",String.valueOf(this.isDisplay()));
		rtn.setAttribute("manual",String.valueOf(this.isManual()));
		rtn.setAttribute("componentdefine",this.getComponentDefine());
		rtn.setAttribute("componenttype",this.getComponentType().toString());
		return rtn;
	}

	@Override
	public String getId(){
		// For example, view V1 and name region give BusinessViewCustomParameter.V1.region. The id
		// set from XML is not used here.
		return "BusinessViewCustomParameter."+this.businessViewId+"."+this.getName();
	}
	
}
