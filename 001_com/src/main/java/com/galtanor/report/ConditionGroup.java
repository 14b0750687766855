/*
 * Wraps a <condition-group> element that nests <condition> and <condition-group> children. Create
 * methods append new child elements and pass on this group's modifier. toList rebuilds wrappers
 * from the current children.
 */
package com.galtanor.report;

import bof.util.StringUtil;

import com.galtanor.util.ConditionGroupType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConditionGroup extends Conditionable {

	public ConditionGroup(Element elem) {
		super(elem);
	}

	public void setGroupType(ConditionGroupType type){
		modify();
		elem.setAttribute("type", type.toString());
	}

	public ConditionGroupType getGroupType(){
		// A missing or empty type means AND; any other text must match a ConditionGroupType
		// constant exactly, or valueOf throws IllegalArgumentException.
		if(StringUtil.isNullOrEmpty(elem.getAttribute("type"))){
			return ConditionGroupType.AND;
		}else{
			return ConditionGroupType.valueOf(elem.getAttribute("type"));
		}
	}

	public String getFieldId() {
		return elem.getAttribute("field-id");
	}

	public void setFieldId(String fieldId) {
		modify();
		elem.setAttribute("field-id", fieldId);
	}

	/**
	 * Create a simple condition as child.
	 * @return
	 */
	public Condition createCondition() {
		modify();
		Element tmpElem = elem.getOwnerDocument().createElement("condition");
		elem.appendChild(tmpElem);
		Condition rtn = new Condition(tmpElem);
		// The child shares this group's modifier, so edits made through it report to the same
		// callback.
		rtn.setModifier(modifier);
		return rtn;
	}

	/**
	 * Create a condition group as child.
	 * @return
	 */
	public ConditionGroup createConditionGroup() {
		modify();
		Element tmpElem = elem.getOwnerDocument().createElement("condition-group");
		elem.appendChild(tmpElem);
		ConditionGroup rtn = new ConditionGroup(tmpElem);
		rtn.setModifier(modifier);
		return rtn;
	}

	/**
	 * index counts every child node of the element, the same count that size returns.
	 */
	public void remove(int index) {
		modify();
		elem.removeChild(elem.getChildNodes().item(index));
	}

	/**
	 * Wrappers made here get no modifier, so edits through them do not call modify.
	 */
	public List<Conditionable> toList() {
		List<Conditionable> rtn = new ArrayList<Conditionable>();
		NodeList childs = elem.getChildNodes();
		int len = size();
		for (int i = 0; i < len; i++) {
			Element tmpElem = (Element) childs.item(i);
			if (tmpElem.getTagName().equals("condition")) {
				rtn.add(new Condition(tmpElem));
			} else if (tmpElem.getTagName().equals("condition-group")) {
				rtn.add(new ConditionGroup(tmpElem));
			}
		}
		return rtn;
	}

	public int size() {
		return elem.getChildNodes().getLength();
	}
}
