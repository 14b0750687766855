/*
 * Entry points that rebuild the resource catalog from a dictionary. The dictionary is read from a
 * SQL query, over a connection built from explicit parameters or taken from a named data source's
 * pool, or from an input stream. Each source is wrapped in a DictTree, analyzed, and applied
 * through ResSynchronizer. The analysis result is then stored in the state module under a
 * generated id, which is returned so that exportLog can fetch it later.
 */
package com.galtanor.sync;

import bof.catalogtree.CatalogTreeModule;
import bof.connectionpool.ConnectionPool;
import bof.state.IStateModule;
import bof.util.DbUtil;
import bof.util.UUIDGenerator;

import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Connection;

import org.apache.log4j.Logger;

public class SyncResources {

	private static final Logger log = Logger.getLogger(SyncResources.class);

	public String synchronize(String dbType, String dbServer, String dbName,
			String dbUser, String dbPass, String querySql) throws Exception {

		Connection conn = DbUtil.getConnection(dbType, dbServer, dbName,
				dbUser, dbPass, null);
		if (conn == null) {
			throw new IllegalArgumentException("传入连接参数错误,建立连接失败.");
		}

		// The reader reads columns 1 to 8 of every row, so the query must return at least eight
		// columns.
		int colsCount = 8;
		Reader reader = new ResultSetReader(conn, querySql, colsCount);

		DictTree tree = new DictTree(reader);

		return doSynchronize(tree);
	}

	public String synchronize(String dbName, String querySql) throws Exception {

		DataSource ds = GaltaNorDAOFactory.getDataSourceDAO().getByName(
				dbName);
		if (ds == null) {
			throw new IllegalArgumentException("找不到指定名称(" + dbName
					+ ")的数据源,建立连接失败.");
		}

		Connection conn = ConnectionPool.getInstance().getConnection(ds);
		if (conn == null) {
			throw new IllegalArgumentException("建立连接失败.");
		}

		int colsCount = 8;
		Reader reader = new ResultSetReader(conn, querySql, colsCount);

		DictTree tree = new DictTree(reader);

		return doSynchronize(tree);
	}

	public String synchronize(InputStream is) throws Exception {

		Reader reader = new InputStreamReader(is);

		// Unlike the query paths, which use the reader's ',' and newline delimiters, stream input
		// is parsed by DictTree itself.
		DictTree tree = new DictTree(reader, ',', 1);

		return doSynchronize(tree);
	}

	private String doSynchronize(DictTree tree) throws Exception {

		DictTreeAnalyzeResult result = new DictTreeAnalyzer(tree).analyze();

		ResSynchronizer synchronizer = new ResSynchronizer(result);
		synchronizer.synchronize();

		// The caller keeps this id to fetch the stored result later through exportLog.
		String clientId = UUIDGenerator.generate();

		getStateModule().setSessionAttribute(clientId, result);

		return clientId;
	}

	public void exportLog(OutputStream os, String clientId, String isExport)
			throws Exception {

		Object object = getStateModule().getSessionAttribute(clientId);
		if (object == null) {
			return;
		}

		DictTreeAnalyzeResult result = (DictTreeAnalyzeResult) object;
		// The result is removed before export, so it can be fetched once per id even when isExport
		// is not "true".
		getStateModule().removeSessionAttribute(clientId);

		if ("true".equals(isExport)) {
			result.export(os);
		}

	}

	private IStateModule getStateModule() {
		return CatalogTreeModule.getInstance().getStateModule();
	}

}
