/*
 * Checks the dictionary sync servlet, which updates catalog schemas, tables and fields from rows
 * of names, aliases and types. A query-driven sync adds table SYNC_A, and its change log is
 * exported as an Excel file. A file-driven sync whose rows omit SYNC_A.V then removes that field
 * and renames K's alias. Finally, a query on a missing table reports failure.
 */
package com.galtanor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;
import bof.web.WebSession;

public class SyncServletTest {

	/**
	 * Dictionary rows for the sales table, with columns in the order data source, schema, schema
	 * alias, table, table alias, field, field alias, type.
	 */
	static final String SALES = "sales,PUBLIC,公共,SALES,销售,REGION,地区,STRING\nsales,PUBLIC,公共,SALES,销售,CATEGORY,类别,STRING\n"
			+ "sales,PUBLIC,公共,SALES,销售,PRODUCT,产品,STRING\nsales,PUBLIC,公共,SALES,销售,QTY,数量,INTEGER\n"
			+ "sales,PUBLIC,公共,SALES,销售,AMOUNT,金额,DOUBLE\nsales,PUBLIC,公共,SALES,销售,SDATE,日期,DATE\n";

	static String clientId(String reply) {
		// The reply calls onSyncDone with the sync's client id, which the log export needs.
		Matcher m = Pattern.compile("onSyncDone\\('([^']+)'\\)").matcher(reply);
		assertTrue(reply, m.find());
		return m.group(1);
	}

	static Object element(ClientConnector c, String id) {
		return c.remoteInvoke("CatalogTreeModule", "getCatalogElementById", new Object[] { id }).getResult();
	}

	@Test
	public void syncsADictionaryFromAQueryAndFromAFileThenExportsTheLog() throws Exception {
		ClientConnector c = Fixture.sales();
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
		Statement st = conn.createStatement();
		st.execute("create table DICT (DS varchar(20), SCH varchar(20), SCHA varchar(20), TAB varchar(20), TABA varchar(20), FLD varchar(20), FLDA varchar(20), TYP varchar(20))");
		for (String line : (SALES + "sales,PUBLIC,公共,SYNC_A,同步甲,K,键,STRING\nsales,PUBLIC,公共,SYNC_A,同步甲,V,值,INTEGER\n").split("\n")) {
			// Replacing each comma with ',' and wrapping the line in quotes turns sales,PUBLIC,...
			// into 'sales','PUBLIC',...
			st.execute("insert into DICT values ('" + line.replace(",", "','") + "')");
		}
		st.close();
		conn.close();
		WebSession web = new WebSession();
		String sync = "type=sqldictsync&dbName=sales&dbNameOnly=true&querySql=";
		String reply = new String(web.request("/vision/SyncServlet", sync + "select+*+from+DICT+order+by+TAB,+FLD"), "UTF-8");
		String id = clientId(reply);
		assertNotNull(element(c, "FIELD.sales.PUBLIC.SYNC_A.V"));

		byte[] xls = web.request("/vision/SyncServlet", "type=exportsynclog&isExport=true&clientId=" + id);
		assertTrue(web.last.getHeaderField("Content-Disposition").contains("dict_sync_log.xls"));
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls));
		assertEquals("增加的资源信息", book.getSheetAt(0).getSheetName());
		// getLastRowNum counts from zero, so this asks for at least four rows.
		assertTrue(book.getSheetAt(0).getLastRowNum() >= 3);

		String file = "ds,schema,schemaAlias,table,tableAlias,field,fieldAlias,type\n" + SALES + "sales,PUBLIC,公共,SYNC_A,同步表,K,键名,STRING\n";
		reply = new String(web.upload("/vision/SyncServlet", "file", "f.txt", file.getBytes("UTF-8"), "type", "filedictsync"), "UTF-8");
		assertTrue(reply, reply.contains("parent.dialog.onSyncDone("));
		// The file omits SYNC_A.V, so the sync removes that field, while the SALES fields it lists
		// remain.
		assertEquals(null, element(c, "FIELD.sales.PUBLIC.SYNC_A.V"));
		assertTrue(element(c, "FIELD.sales.PUBLIC.SYNC_A.K").toString().contains("键名"));
		assertNotNull(element(c, "FIELD.sales.PUBLIC.SALES.QTY"));

		reply = new String(web.request("/vision/SyncServlet", sync + "select+*+from+NO_SUCH_TABLE"), "UTF-8");
		assertTrue(reply, reply.contains("同步失败"));
	}
}
