/*
 * Binds BaseDAO to BusinessTheme; only this package can construct it.
 */
package com.galtanor.repository;

public class BusinessThemeDAO extends BaseDAO<BusinessTheme> {
	BusinessThemeDAO() {
		super(BusinessTheme.class);
	}
}
