/*
 * Wraps a JumpRule entity for editing. The no-argument constructor starts a new rule, and save
 * stores it and then creates its catalog tree node under parentID. The id constructor loads an
 * existing rule, and update writes it back and refreshes the node's alias and description. The
 * setters write straight through to the entity, so setParentID must be called before save.
 */
package com.galtanor.jump;

import bof.BOFException;
import bof.oltp.GaltaNorModule;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.JumpRule;
import com.galtanor.util.CatalogElementType;

/**
 * 跳转规则或报表宏（规则类型 MACROS）的保存与修改：规则记录及其目录树节点。
 */
public class JumpRuleBo {
	private final JumpRule jumpRule;
	/**
	 * Only save reads this; update leaves the node where it is.
	 */
	private String parentID;

	public JumpRuleBo() {
		jumpRule = new JumpRule();
	}

	/**
	 * 读取已有的规则。
	 */
	public JumpRuleBo(String id) {
		jumpRule = GaltaNorDAOFactory.getJumpRuleDAO().load(id);
		// A missing rule raises CATALOG_ELEMENT_NOT_FOUND with the id as detail.
		if (jumpRule == null) {
			throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}
	}

	/**
	 * 保存新规则，并在 parentID 下建立目录树节点。
	 */
	public void save() {
		GaltaNorDAOFactory.getJumpRuleDAO().save(jumpRule);
		// A rule type of MACROS, in any letter case, files the node as a macro; any other type,
		// including null, files it as a jump rule.
		CatalogElementType type = "MACROS".equalsIgnoreCase(jumpRule.getRuleType()) ? CatalogElementType.MACRO
				: CatalogElementType.JUMPRULE;
		GaltaNorModule.getInstance().getCatalogTreeModule().createResourceNode(parentID, jumpRule, type.name());
	}

	public void update() {
		GaltaNorDAOFactory.getJumpRuleDAO().update(jumpRule);
		GaltaNorModule.getInstance().getCatalogTreeModule().updateCatalogElement(jumpRule.getId(),
				jumpRule.getAlias(), jumpRule.getDesc());
	}

	public JumpRule getJumpRule() {
		return jumpRule;
	}

	public String getId() {
		return jumpRule.getId();
	}

	public void setId(String id) {
		jumpRule.setId(id);
	}

	public void setName(String name) {
		jumpRule.setName(name);
	}

	public String getAlias() {
		return jumpRule.getAlias();
	}

	public void setAlias(String alias) {
		jumpRule.setAlias(alias);
	}

	public void setDesc(String desc) {
		jumpRule.setDesc(desc);
	}

	public void setMatcherDefine(String matcherDefine) {
		jumpRule.setMatcherDefine(matcherDefine);
	}

	public void setDisplay(String display) {
		jumpRule.setDisplay(display);
	}

	public void setAction(String action) {
		jumpRule.setAction(action);
	}

	public String getRuleType() {
		return jumpRule.getRuleType();
	}

	public void setRuleType(String ruleType) {
		jumpRule.setRuleType(ruleType);
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}
}
