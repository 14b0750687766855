/*
 * Binds BaseDAO to DataFormat; only this package can construct it.
 */
package com.galtanor.repository;

public class DataFormatDAO extends BaseDAO<DataFormat> {
	DataFormatDAO() {
		super(DataFormat.class);
	}
}
