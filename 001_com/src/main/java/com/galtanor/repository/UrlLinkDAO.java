/*
 * Data access for URLLink entities through the generic base DAO only.
 */
package com.galtanor.repository;

public class UrlLinkDAO extends BaseDAO<URLLink> {
	UrlLinkDAO() {
		super(URLLink.class);
	}
}
