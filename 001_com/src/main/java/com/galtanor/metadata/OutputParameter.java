/*
 * Builds a business view's output parameter from a referenced Parameter by copying its definition,
 * then lets view settings override alias, publicity, display and default value. Ids are made by
 * makeOutputParamID, and equality and hashing use only the id, so two instances with the same id
 * are interchangeable in sets and maps. loadSetting reads the same attributes that
 * getSettingXmlNode writes.
 */
package com.galtanor.metadata;

import bof.util.JSONFields;

import com.galtanor.repository.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 业务视图的输出参数, ID为"OutputParameter.<视图ID>.<名称>": 复制所引用参数(children的第0个)的定义, 别名等可在视图中修改
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "defaultValue", "display", "manual", "multSelect", "componentType", "componentDefine", "children", "publicParam" })
public class OutputParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	public static final String ID_PREFIX = "OutputParameter";

	private List<String> children = new ArrayList<String>();
	private boolean publicParam = true;

	public OutputParameter(String id, String paramId, Parameter source) {
		setId(id);
		children.add(paramId);
		// The name is the text after the last dot, so id "OutputParameter.V1.region" gives
		// "region"; an id without a dot yields the whole id.
		setName(id.substring(id.lastIndexOf('.') + 1));
		// With a null source only id, child and name are set, and every other property keeps the
		// Parameter default.
		if (source != null) {
			setAlias(source.getAlias());
			setDesc(source.getDesc());
			setType(source.getType());
			setStandByType(source.getStandByType());
			setStandByValue(source.getStandByValue());
			setDefaultType(source.getDefaultType());
			setDefaultValue(source.getDefaultValue());
			setDisplay(source.isDisplay());
			setManual(source.isManual());
			setMultSelect(source.isMultSelect());
			setRootType(source.getRootType());
			setRootValue(source.getRootValue());
			setTreeExtType(source.getTreeExtType());
			setCheckedInStandby(source.getCheckedInStandby());
			setComponentDefine(source.getComponentDefine());
			setComponentType(source.getComponentType());
			setDataSource(source.getDataSource());
		}
	}

	public static String makeOutputParamID(String viewId, String name) {
		return ID_PREFIX + "." + viewId + "." + name;
	}

	/**
	 * 预警中的参数的输出参数ID
	 */
	public static String makeWarningOutputParamID(String viewId, String name) {
		return makeOutputParamID(viewId, "WARNING_" + name);
	}

	public List<String> getChildren() {
		return children;
	}

	public boolean isPublicParam() {
		return publicParam;
	}

	public void setPublicParam(boolean publicParam) {
		this.publicParam = publicParam;
	}

	void loadSetting(Element el) {
		setAlias(el.getAttribute("alias"));
		// Any value other than the exact string "false", including a missing attribute, turns
		// publicParam and display on.
		publicParam = !"false".equals(el.getAttribute("public-param"));
		setDisplay(!"false".equals(el.getAttribute("display")));
		// The default value is overwritten only when the attribute exists, so a default copied
		// from the source survives a setting without it.
		if (el.hasAttribute("default-value")) {
			setDefaultValue(el.getAttribute("default-value"));
		}
	}

	Element getSettingXmlNode(Document doc) {
		Element el = doc.createElement("param");
		el.setAttribute("id", getId());
		AbstractFieldBO.setAttr(el, "alias", getAlias());
		el.setAttribute("public-param", String.valueOf(publicParam));
		el.setAttribute("display", String.valueOf(isDisplay()));
		AbstractFieldBO.setAttr(el, "default-value", getDefaultValue());
		return el;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OutputParameter && getId().equals(((OutputParameter) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}
}
