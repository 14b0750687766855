/*
 * Data access for jump rules; getJumpRuleAll returns every stored rule through findAll.
 */
package com.galtanor.repository;

import java.util.List;

public class JumpRuleDAO extends BaseDAO<JumpRule> {
	JumpRuleDAO() {
		super(JumpRule.class);
	}

	public List<JumpRule> getJumpRuleAll() {
		return findAll();
	}
}
