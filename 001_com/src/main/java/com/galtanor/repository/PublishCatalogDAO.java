/*
 * Data access for publish catalogs, using only the generic base DAO.
 */
package com.galtanor.repository;

import com.galtanor.publish.PublishCatalog;

public class PublishCatalogDAO extends BaseDAO<PublishCatalog> {
	PublishCatalogDAO() {
		super(PublishCatalog.class);
	}
}
