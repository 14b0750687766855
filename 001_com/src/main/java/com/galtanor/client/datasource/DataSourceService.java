/*
 * Eagerly created singleton whose one lookup calls GaltaNorDAOFactory for the data source DAO on
 * each request, rather than keeping the DAO in a field.
 */
package com.galtanor.client.datasource;

import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;

/**
 * 数据源的服务。
 */
public class DataSourceService {
	private static final DataSourceService instance = new DataSourceService();

	private DataSourceService() {
	}

	public static DataSourceService getInstance() {
		return instance;
	}

	/**
	 * 按ID取数据源，不存在时返回null。
	 */
	public DataSource getDataSource(String dsId) {
		return GaltaNorDAOFactory.getDataSourceDAO().load(dsId);
	}
}
