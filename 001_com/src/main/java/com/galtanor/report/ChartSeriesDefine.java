package com.galtanor.report;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulate series configuration
 *
 */
public class ChartSeriesDefine {
	private static final String EL_Y = "y";
	private static final String ATTR_ID = "id";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_SETTING = "setting";

	private String id;
	private String alias;
	private String type;
	private String setting;

	public ChartSeriesDefine() {
	}

	/**
	 * Missing id, alias or type become empty strings, but setting stays null. saveToXml then omits
	 * it, so an absent setting survives a round trip.
	 */
	public ChartSeriesDefine(Element element) {
		id = element.getAttribute(ATTR_ID);
		alias = element.getAttribute(ATTR_ALIAS);
		type = element.getAttribute(ATTR_TYPE);
		if(element.hasAttribute(ATTR_SETTING))	{
			setting=element.getAttribute(ATTR_SETTING);
		}
	}

	/**
	 * Get report field ID
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set report field ID
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get report field alias
	 * @return
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Set report field alias
	 * @param alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Get Chart series type
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set Chart series type
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Always writes a y element, whatever the axis. ChartDefine calls this only for Y series.
	 */
	void saveToXml(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element yEl = doc.createElement(EL_Y);
		yEl.setAttribute(ATTR_ID, id);
		yEl.setAttribute(ATTR_ALIAS, alias);
		yEl.setAttribute(ATTR_TYPE, type);
		if(setting!=null){
			yEl.setAttribute(ATTR_SETTING, setting);
		}
		parent.appendChild(yEl);
	}

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
}
