/*
 * Data access for parameter definitions through the generic base DAO only.
 */
package com.galtanor.repository;

public class ParameterDAO extends BaseDAO<Parameter> {
	ParameterDAO() {
		super(Parameter.class);
	}
}
