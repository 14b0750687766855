/*
 * Holds a temporary filter of a business view: a name, alias, description and expression text, all
 * kept as plain strings and not parsed. It is created from a name and a view id, or read from a
 * filter node. getXmlNode writes a filter node with the same attributes plus a fixed TEMP type.
 * Its id is derived from the view id and name when none was read.
 */
package com.galtanor.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 业务视图中的临时过滤器
 */
public class BusinessViewFilterBO {
    private static final String VERSION = "$Revision: 1.3 $";
    private String ID;
    private String name;
    private String alias;
    private String desc;
    private String expText;
    
	/**
	 * 业务视图ID
	 */
	private String businessViewID;

	
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ID = "id";
    public static final String ATTR_ALIAS  = "alias";
    public static final String ATTR_DESC   = "desc";

    public static final String ATTR_TYPE = "type";
	public static final String ATTR_BUSINESSVIEW_ID="businessview-id";

	public static final String ATTR_FILTER = "filter";
    public static final String ATTR_EXPRESSION_TEXT = "expr-text";

    public BusinessViewFilterBO(String  name, String businessViewID) {
    	this.businessViewID = businessViewID;
        this.name = name;
    }

    public BusinessViewFilterBO(Element node) {
        this.ID=node.getAttribute(ATTR_ID);
        this.name = node.getAttribute(ATTR_NAME);
        this.alias = node.getAttribute(ATTR_ALIAS);
        this.desc = node.getAttribute(ATTR_DESC);
        this.businessViewID = node.getAttribute(ATTR_BUSINESSVIEW_ID);
        // The type attribute is not read back, because getXmlNode always writes TEMP.
        this.expText=node.getAttribute(ATTR_EXPRESSION_TEXT);
    }

    /** 生成该临时过滤器的filter节点.
	 */

    public Element getXmlNode(Document doc) {
        Element rtn = doc.createElement(ATTR_FILTER);
        rtn.setAttribute(ATTR_TYPE, "TEMP"); 
        // getId is used here so that a filter created in code has its derived id written out.
        rtn.setAttribute(ATTR_ID, this.getId());
        rtn.setAttribute(ATTR_NAME, getName());
        rtn.setAttribute(ATTR_ALIAS, getAlias());
        rtn.setAttribute(ATTR_DESC, getDesc());
        rtn.setAttribute(ATTR_BUSINESSVIEW_ID, this.businessViewID);
        rtn.setAttribute(ATTR_EXPRESSION_TEXT, this.expText);
        return rtn;
    }


    
    /**
     * 表达式
     * @return 表达式文本
     */
    public String getExpression(){
    	return this.expText;
    }
    
    /**
     * 设置表达式
     * @param expText 表达式文本
     */
    public void setExpression(String expText){
    	this.expText = expText;
    }

    /**
     *  获取TempFilter的ID
     */
	public String getId() {
		if(ID==null||"".equals(ID.trim())){
			// The id is derived once and cached; for example, view V1 and name big give
			// TempFilter.V1.big. Renaming the filter later keeps the old id.
			this.ID="TempFilter."+businessViewID+"."+getName();
		}
		return this.ID;
	}

	/**
	 * TempFilter的Id只可读 
	 * @param id
	 */
	public void setId(String id) {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
    public String getAlias() {
    	// Only null falls back to the name. A node without an alias yields an empty string, which
    	// is returned as it is.
    	if(alias==null){
    		return getName();
    	}else{
    	    return this.alias;
    	}
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getDesc() {
		return this.desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	

}
