/*
 * Stores a rule's matcher definition, display text, action and type as plain strings next to its
 * id, names and description; the matcher object is derived from the text rather than stored.
 */
package com.galtanor.repository;

import bof.repository.IResource;
import com.galtanor.jump.JumpRuleMatcher;

/**
 * 跳转规则或宏
 */
public class JumpRule implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String matcherDefine;
	private String display;
	private String action;
	/**
	 * A free string; no set of allowed values is enforced in this class.
	 */
	private String ruleType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getMatcherDefine() {
		return matcherDefine;
	}

	public void setMatcherDefine(String matcherDefine) {
		this.matcherDefine = matcherDefine;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	/**
	 * 由匹配定义构造的匹配器
	 */
	public JumpRuleMatcher getMatcher() {
		// Builds a new matcher on every call with nothing cached, so a later setMatcherDefine
		// takes effect on the next call and two calls return distinct objects.
		return new JumpRuleMatcher(matcherDefine);
	}
}
