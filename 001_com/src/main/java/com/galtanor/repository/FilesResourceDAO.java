/*
 * Binds BaseDAO to FileResource; only this package can construct it.
 */
package com.galtanor.repository;

public class FilesResourceDAO extends BaseDAO<FileResource> {
	FilesResourceDAO() {
		super(FileResource.class);
	}
}
