/*
 * Checks the GaltaNorModule singleton after server start-up. It covers which catalog nodes are
 * folders or hidden, the data sources the connection pool reaches, how cached options reach the
 * chart service, report listeners on duplicate, and the business-view object pool. Tests that open
 * data or change options call doRollback on the DAO module in finally.
 */
package bof.oltp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

import bof.connectionpool.ConnectionPool;
import bof.pool.BaseBofKeyedPoolableObjectFactory;
import bof.pool.BusinessViewBOPool;
import bof.pool.DBSQLResultStoreKey;
import bof.sdk.ClientConnector;
import bof.session.SessionListener;
import bof.state.IStateModule;
import bof.web.Fixture;

import com.galtanor.report.IReportListener;

/**
 * The module's start-up and services: connections for the pool, caches, listeners, chart settings, the
 * 2.0.50 upgrade and the business-view object pool.
 */
public class ModuleJobsTest {

	/**
	 * One module instance serves every test, so settings one test changes, such as the chart
	 * options, are what the next one starts from.
	 */
	private static final GaltaNorModule module = GaltaNorModule.getInstance();

	/**
	 * Reads the first column of the first row and closes the connection even on failure, so
	 * callers pass a freshly borrowed connection they do not keep.
	 */
	private static int count(Connection conn, String sql) throws Exception {
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	@Test
	public void registersTypesAndSettingsAtStartup() throws Exception {
		ClientConnector c = CatalogJobsTest.items();
		// Each row holds an id, the expected folder flag and the expected hiddenInBrowse flag.
		// Folders are not hidden, items such as parameters, links, reports and fields are hidden,
		// and the sales view and the data source are neither.
		String[][] flags = { { "PARAMS", "true", "false" }, { "DEFAULT_TREENODE", "true", "false" }, { "PARAM.sales.region", "false", "true" },
				{ "URL.one", "false", "true" }, { "RPT.one", "false", "true" }, { Fixture.salesView(), "false", "false" },
				{ "FIELD.sales.PUBLIC.SALES.QTY", "false", "true" }, { Fixture.DATA_SOURCE, "false", "false" } };
		for (String[] f : flags) {
			net.sf.json.JSONObject node = (net.sf.json.JSONObject) CatalogJobsTest.call(c, "getCatalogElementById", f[0]);
			// node.get returns the JSON value as a Boolean, so the expected flag is compared as a
			// Boolean rather than as a string.
			assertEquals(f[0], Boolean.valueOf(f[1]), node.get("folder"));
			assertEquals(f[0], Boolean.valueOf(f[2]), node.get("hiddenInBrowse"));
		}
		// The grid-data filter chain must list exactly the sample's GridDataFilterDemoA.
		assertEquals(java.util.Arrays.asList("bof.ext.sample9_8.GridDataFilterDemoA"), module.getConfiguration().getGridDataFilterChain());
		assertTrue(module.getFramework().isServerStartupSucceed());
	}

	@Test
	public void suppliesConnectionsToThePool() throws Exception {
		Fixture.sales();
		try {
			assertEquals("jdbc:hsqldb:mem:sales", module.getConnectionInfo(Fixture.DATA_SOURCE).getUrl());
			// res is an HSQLDB file database, while the sales source is in memory.
			assertTrue(module.getConnectionInfo("res").getUrl().startsWith("jdbc:hsqldb:file:"));
			// The fixture holds 8 sales rows, 383 map areas, and 34 direct children of CN.
			assertEquals(8, count(ConnectionPool.getInstance().getConnection(Fixture.DATA_SOURCE), "select count(*) from SALES"));
			assertEquals(383, count(ConnectionPool.getInstance().getConnection("res"), "select count(*) from t_maparea"));
			assertEquals(34, ((net.sf.json.JSONArray) Fixture.sales().remoteInvoke("MapAreaService", "getChildMapAreas", new Object[] { "CN" }).getResult()).length());
			// Exactly one t_version row for 2.0.51 must exist after start-up.
			assertEquals(1, count(ConnectionPool.getInstance().getConnection("res"), "select count(*) from t_version where c_version = '2.0.51'"));
			// An unknown data source has no connection info, and asking the pool for it throws an
			// SQLException naming it.
			assertNull(module.getConnectionInfo("NO.such"));
			try {
				ConnectionPool.getInstance().getConnection("NO.such");
				fail("unknown data source connected");
			} catch (java.sql.SQLException e) {
				assertTrue(e.getMessage().contains("NO.such"));
			}
			IStateModule state = module.getStateModule();
			// A connection stored as a session attribute under the data source id is handed back
			// by the pool instead of a new one. It is removed from the session before close, so
			// later calls do not get a closed connection.
			Connection kept = ConnectionPool.getInstance().getConnection(Fixture.DATA_SOURCE);
			state.setSessionAttribute(Fixture.DATA_SOURCE, kept);
			assertSame(kept, ConnectionPool.getInstance().getConnection(Fixture.DATA_SOURCE));
			state.removeSessionAttribute(Fixture.DATA_SOURCE);
			kept.close();
		} finally {
			module.getDaoModule().doRollback();
		}
	}

	private static String options(String enable) {
		// Builds an OPTIONS catalog element carrying CHART_IMAGE_ENABLE and an image server URL;
		// importing it changes the stored options, and the steps below show the chart service
		// seeing them only after clearCache.
		return "<catalog><OPTIONS id='OPTIONS' name='OPTIONS' alias='系统选项' desc='' order='0'><row key='CHART_IMAGE_ENABLE' value='" + enable
				+ "' longValue=''/><row key='CHART_IMAGE_SERVER_URL' value='http://localhost/img' longValue=''/></OPTIONS></catalog>";
	}

	private static boolean chartImage() throws Exception {
		// Renders a 20 by 10 image into a throwaway buffer; the result tells whether chart images
		// are enabled in the service.
		return module.getChartService().simpleSaveAsImage(new ByteArrayOutputStream(), "Column2D.swf", 20, 10, "<chart/>");
	}

	@Test
	public void clearsCachesAndPushesChartSettings() throws Exception {
		ClientConnector c = Fixture.sales();
		try {
			// Storing false, clearing the cache and calling InitImageServerUrl pushes false to the
			// chart service.
			c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "SYSTEM_TREENODE", options("false") });
			module.clearCache();
			module.InitImageServerUrl();
			module.getDaoModule().doRollback();
			assertFalse(chartImage());
			// Importing true without clearCache leaves the cached false in place, so
			// InitImageServerUrl still pushes false.
			c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "SYSTEM_TREENODE", options("true") });
			module.InitImageServerUrl();
			module.getDaoModule().doRollback();
			assertFalse(chartImage());
			// Only after clearCache does the stored true reach the service.
			module.clearCache();
			module.InitImageServerUrl();
			module.getDaoModule().doRollback();
			assertTrue(chartImage());
			// Clearing caches leaves the pooled sales source usable.
			assertEquals(8, count(ConnectionPool.getInstance().getConnection(Fixture.DATA_SOURCE), "select count(*) from SALES"));
		} finally {
			module.getDaoModule().doRollback();
		}
	}

	@Test
	public void tellsReportListenersOfCopies() throws Exception {
		ClientConnector c = CatalogJobsTest.items();
		final List<String> saved = new ArrayList<String>();
		// The proxy records report ids from onReportSaved. equals is answered by identity so that
		// removing the listener from the list in finally finds this same object.
		IReportListener listener = (IReportListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IReportListener.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("onReportSaved")) {
							saved.add((String) args[0]);
						}
						return method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
					}
				});
		module.addReportListener(listener);
		try {
			String a = (String) CatalogJobsTest.call(c, "duplicate", "DEFAULT_TREENODE", "RPT.one", "copyA", "", "");
			String b = (String) CatalogJobsTest.call(c, "duplicate", "DEFAULT_TREENODE", "RPT.one", "copyB", "", "");
			// Each duplicate of RPT.one notifies the listener once, in order, with the new report
			// id.
			assertEquals(java.util.Arrays.asList(a, b), saved);
		} finally {
			module.getReportListeners().remove(listener);
		}
	}

	@Test
	public void poolsBusinessViewObjects() throws Exception {
		ClientConnector c = Fixture.sales();
		String view = Fixture.salesView();
		BusinessViewBOPool pool = BusinessViewBOPool.getInstance();
		// After the same view is opened twice, no object is left active and at least one is idle.
		c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + view });
		c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + view });
		assertEquals(0, pool.getNumActive(view));
		assertTrue(pool.getNumIdle(view) >= 1);

		String ds = CatalogJobsTest.export(c, Fixture.DATA_SOURCE);
		// Changing the data source's desc through import discards the view's pooled objects; the
		// original export is imported again afterwards to restore it.
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "DATASOURCES", ds.replaceFirst(" desc=\"\"", " desc=\"变更\"") });
		assertEquals(0, pool.getNumIdle(view));
		assertEquals(0, pool.getNumActive(view));
		c.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "DATASOURCES", ds });

		try {
			// A session-bound borrow stays active after the request ends and is returned when the
			// session is destroyed; the loop polls up to 100 times at 20 ms, two seconds in all,
			// for that return.
			Object bo = pool.borrowSessionObject(view);
			pool.onEndRequest(module.getStateModule().getRequest());
			assertEquals(1, pool.getNumActive(view));
			SessionListener.getInstance().sessionDestroyed(new HttpSessionEvent(module.getStateModule().getSession()));
			for (int i = 0; i < 100 && pool.getNumActive(view) > 0; i++) {
				Thread.sleep(20);
			}
			assertEquals(0, pool.getNumActive(view));
			assertTrue(bo != null && pool.getNumIdle(view) >= 1);
			try {
				// An unknown view makes borrowObject throw a BOFException with OBJECT_POOL_ERROR
				// and leaves no active count behind.
				pool.borrowObject("NO.such");
				fail("unknown view borrowed");
			} catch (bof.BOFException e) {
				assertEquals("OBJECT_POOL_ERROR", e.getErrorCode().name());
			}
			assertEquals(0, pool.getNumActive("NO.such"));

			// a result store is invalidated while another thread holds the business-view pool
			String report = ((net.sf.json.JSONObject) c.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + view }).getResult()).getString("clientId");
			// Fetching data puts a DBSQLResultStoreKey into the factory's identity map; the map's
			// values are copied into a list and scanned, and the last such key found names the
			// store removed below.
			c.remoteInvoke("ClientReportService", "getReportData", new Object[] { report, 0 });
			String identity = null;
			for (Object key : new ArrayList<Object>(BaseBofKeyedPoolableObjectFactory.getCacheIdentity2KeyMap().values())) {
				if (key instanceof DBSQLResultStoreKey) {
					identity = ((DBSQLResultStoreKey) key).getCacheIdentity();
				}
			}
			final String removed = identity;
			Thread remover = new Thread() {
				public void run() {
					BaseBofKeyedPoolableObjectFactory.getPoolCache().remove(removed);
				}
			};
			// The removal runs on another thread while this one holds the pool's monitor. If it
			// needed that monitor, the thread would still be alive after two seconds, and the
			// assertion would fail.
			synchronized (pool) {
				remover.start();
				remover.join(2000);
				assertFalse("the removal waits for the business-view pool", remover.isAlive());
			}
		} finally {
			module.getDaoModule().doRollback();
		}
	}
}
