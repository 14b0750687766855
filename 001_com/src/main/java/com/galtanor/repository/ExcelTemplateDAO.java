/*
 * Binds BaseDAO to ExcelTemplate; only this package can construct it.
 */
package com.galtanor.repository;

public class ExcelTemplateDAO extends BaseDAO<ExcelTemplate> {
	ExcelTemplateDAO() {
		super(ExcelTemplate.class);
	}
}
