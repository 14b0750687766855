/*
 * Turns resource auditing on by writing the config table of the file-based repository database,
 * then drives audit requests for a saved view and reads the t_resaudit rows back. setAudit clears
 * the ConfigService cache after each change so the server reads the new setting. The test switches
 * auditing off again in a finally block. A second user checks that a view waiting for audit can
 * neither be opened nor have its check lifted without the right.
 */
package com.galtanor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sf.json.JSONArray;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.Fixture;
import bof.web.TestServer;

public class ResAuditTest {

	static Connection repository() throws Exception {
		// The repository directory comes from the galtanor.repository system property, and the
		// database under it is named galtanor.
		return DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
	}

	/**
	 * Joins each audit row's type, status, remark and alias with spaces, ends the row with ';' and
	 * orders rows by request date, so an empty string means the resource has no rows.
	 */
	static String audits(String resId) throws Exception {
		Connection conn = repository();
		PreparedStatement ps = conn.prepareStatement("select c_audittype, c_status, c_remark, c_resalias from t_resaudit where c_resid = ? order by c_reqdate");
		ps.setString(1, resId);
		ResultSet rs = ps.executeQuery();
		StringBuilder b = new StringBuilder();
		while (rs.next()) {
			b.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(' ').append(rs.getString(4)).append(';');
		}
		conn.close();
		return b.toString();
	}

	static void setAudit(boolean on) throws Exception {
		Connection conn = repository();
		// The old row is deleted in both cases, so switching on never leaves two rows and
		// switching off leaves none.
		conn.createStatement().execute("delete from t_systemconfig where c_key = 'RESOURCES_AUDIT'");
		if (on) {
			conn.createStatement().execute("insert into t_systemconfig (c_key, c_value) values ('RESOURCES_AUDIT', 'true')");
		}
		conn.close();
		ConfigService.getInstance().clearCache();
	}

	@Test
	public void keepsOnePendingAuditPerResourceWhileAuditIsOn() throws Exception {
		ClientConnector c = Fixture.sales();
		String viewId = Fixture.salesView();
		setAudit(true);
		try {
			// With auditing on, the third element of a new view's reply is BLANK.
			assertEquals("BLANK", ((JSONArray) c.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, true }).getResult()).getString(2));
			c.remoteInvoke("BusinessViewService", "insertAudit", new Object[] { viewId, "IMPORT", "WAITING" });
			c.remoteInvoke("BusinessViewService", "insertAudit", new Object[] { viewId, "QUERY", "WAITING" });
			// Two waiting requests leave a single row: the later QUERY request replaces the IMPORT
			// one, and its remark reads '--'.
			assertEquals("QUERY WAITING -- 销售视图;", audits(viewId));
			// a user without the avoid-audit right may not open a view waiting for audit
			c.remoteInvoke("UserService", "createUser", new Object[] { "auditee", "", "", "auditee", "" });
			ClientConnector user = new ClientConnector(TestServer.url());
			user.open("auditee", "auditee");
			try {
				user.remoteInvoke("BusinessViewService", "ignorePermissionAndStatus", new Object[] { true });
				fail("lifted the audit check without the right");
			} catch (RemoteException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("NO_PERMISSION"));
			}
			try {
				user.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + viewId });
				fail("opened a view waiting for audit");
			} catch (RemoteException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("RESOURCE_NOT_AUDIT"));
			}
			// Passing the audit updates that same single row to PASSED and fills in the remark.
			c.remoteInvoke("BusinessViewService", "insertAudit", new Object[] { viewId, "QUERY", "PASSED" });
			assertEquals("QUERY PASSED 免审核信息 销售视图;", audits(viewId));
		} finally {
			setAudit(false);
		}
		// Once auditing is off, an audit request for an unknown resource writes nothing.
		c.remoteInvoke("BusinessViewService", "insertAudit", new Object[] { "NO.SUCH", "IMPORT", "WAITING" });
		assertEquals("", audits("NO.SUCH"));
	}
}
