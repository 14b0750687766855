/*
 * Data access for transform rules through the generic base DAO only.
 */
package com.galtanor.repository;

public class TransformRuleDAO extends BaseDAO<TransformRule> {
	TransformRuleDAO() {
		super(TransformRule.class);
	}
}
