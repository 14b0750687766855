/*
 * Sets up shared test data once per JVM. sales() logs in a new admin connector on every call, but
 * only the first call creates and fills SALES in the HSQLDB memory database and imports
 * /sales-datasource.xml. The loaded flag guards that work. salesView() builds on sales() and
 * caches the saved view's id in the same way. Both methods are synchronized, so concurrent tests
 * cannot run the setup twice.
 */
package bof.web;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

import bof.sdk.ClientConnector;
import bof.util.StringUtil;

/**
 * Test data: the HSQLDB database "sales" (table SALES, 8 rows in 2 categories and 2 regions) and its data
 * source DS.sales, brought in through the catalog import as a user brings in a data source.
 */
public class Fixture {

	public static final String DATA_SOURCE = "DS.sales";

	/**
	 * Set only after the table has been filled and the import has returned.
	 */
	private static boolean loaded;

	public static synchronized ClientConnector sales() throws Exception {
		ClientConnector admin = TestServer.admin();
		if (!loaded) {
			Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
			Statement st = conn.createStatement();
			st.execute("create table SALES (REGION varchar(20), CATEGORY varchar(20), PRODUCT varchar(20), QTY int, AMOUNT double, SDATE date)");
			// Each region and category pair gets exactly two rows; for example, one region holds
			// two fruit rows and two vegetable rows.
			String[] rows = { "'华东','水果','苹果',10,100.5,'2026-01-05'", "'华东','水果','香蕉',5,40.0,'2026-01-06'",
					"'华北','水果','苹果',8,80.0,'2026-02-01'", "'华北','水果','橙子',3,36.0,'2026-02-03'",
					"'华东','蔬菜','白菜',20,60.0,'2026-01-07'", "'华北','蔬菜','白菜',12,36.0,'2026-02-04'",
					"'华北','蔬菜','土豆',30,45.0,'2026-03-01'", "'华东','蔬菜','土豆',7,10.5,'2026-03-02'" };
			for (String row : rows) {
				st.execute("insert into SALES values (" + row + ")");
			}
			st.close();
			conn.close();
			InputStream in = Fixture.class.getResourceAsStream("/sales-datasource.xml");
			// The data source XML is read as UTF-8 and imported under the DATASOURCES root.
			admin.remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "DATASOURCES", StringUtil.readFromStream(in, "UTF-8") });
			loaded = true;
		}
		return admin;
	}

	private static String salesView;

	/**
	 * The business view "salesview" over SALES (all six fields), made and saved through the designer service.
	 */
	public static synchronized String salesView() throws Exception {
		if (salesView == null) {
			ClientConnector c = sales();
			// The reply holds the editing client id at index 0 and, at index 1, an object whose id
			// is the query's.
			JSONArray created = (JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { DATA_SOURCE, false }).getResult();
			String clientId = created.getString(0);
			String queryId = created.getJSONObject(1).getString("id");
			List<String> fields = new ArrayList<String>();
			for (String f : new String[] { "REGION", "CATEGORY", "PRODUCT", "QTY", "AMOUNT", "SDATE" }) {
				fields.add("FIELD.sales.PUBLIC.SALES." + f);
			}
			c.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { clientId, queryId, fields });
			// saveAs returns the id of the saved view, and that id is cached. The editing session
			// is closed only after the save.
			salesView = (String) c.remoteInvoke("BusinessViewService", "saveAs", new Object[] { clientId, "DEFAULT_TREENODE", "salesview", "销售视图", "" }).getResult();
			c.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[] { clientId });
		}
		return salesView;
	}
}
