/*
 * Tests the session service using two admin connections. newSession logs a second connector in and
 * finds its session id by diffing the session lists taken before and after the login. One test
 * stores a session configuration that lists this server, this server by its own URL and a failing
 * entry; it then lists, logs and invalidates sessions. The other test runs a SessionThread until
 * t_session records the new session, queries the session report over that time window and deletes
 * the history again. count reads single numbers from the repository database.
 */
package bof.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.BOFException;
import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.util.DbUtil;
import bof.web.Fixture;
import bof.web.TestServer;

import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;

/**
 * Session management on this server and on a "remote" one (this server reached by its URL), the sampler and
 * the session report.
 */
public class SessionJobsTest {

	/**
	 * "CurrentServer" asks for local sessions; any other value is used as a server path. Every
	 * entry must carry userName admin, because each connection in these tests logs in as admin.
	 */
	private static List<String> sessionIds(ClientConnector c, String server) {
		JSONArray list = (JSONArray) c.remoteInvoke("SessionService", "getAllSessionMsgByURL", new Object[] { server }).getResult();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			assertEquals("admin", list.getJSONObject(i).getString("userName"));
			ids.add(list.getJSONObject(i).getString("sessionId"));
		}
		return ids;
	}

	private static String newSession(ClientConnector c, ClientConnector other) {
		List<String> before = sessionIds(c, "CurrentServer");
		assertTrue(other.open("admin", "admin"));
		List<String> after = sessionIds(c, "CurrentServer");
		// Removing the earlier ids leaves only sessions that appeared around other.open. Exactly
		// one must remain, so a session opened concurrently by something else would fail this.
		after.removeAll(before);
		assertEquals(1, after.size());
		return after.get(0);
	}

	@Test
	public void managesSessionsHereAndRemotely() throws Exception {
		ClientConnector c = Fixture.sales();
		String view = Fixture.salesView();
		ClientConnector other = new ClientConnector(TestServer.url());
		// The second connector saves a view so that its session has one logged operation to look
		// up later.
		String otherId = newSession(c, other);
		JSONArray created = (JSONArray) other.remoteInvoke("BusinessViewService", "createBusinessView", new Object[] { Fixture.DATA_SOURCE, false }).getResult();
		other.remoteInvoke("BusinessViewService", "updateSelectFields", new Object[] { created.getString(0), created.getJSONObject(1).getString("id"),
				new String[] { "FIELD.sales.PUBLIC.SALES.REGION" } });
		other.remoteInvoke("BusinessViewService", "saveAs", new Object[] { created.getString(0), "DEFAULT_TREENODE", "regionview", "地区视图", "" });
		String path = (String) c.remoteInvoke("SessionService", "getServerPath", new Object[0]).getResult();
		assertEquals(TestServer.url(), "http://" + path);
		// This is the same server under a different host text. Paired with password bad, the test
		// expects it to fail as a remote server.
		String wrong = path.replace("localhost", "127.0.0.1");
		String servers = "[{'server':'CurrentServer','user':'','pwd':''},{'server':'" + path + "','user':'admin','pwd':'admin'},{'server':'" + wrong
				+ "','user':'admin','pwd':'bad'}]";
		// Single quotes become double quotes, and then every double quote is escaped. The server
		// list therefore sits inside the config as one JSON string value, not as an array.
		JSONObject config = JSONObject.fromString("{\"id\":\"SESSION_CONFIG\",\"sampleinterval\":2,\"server\":\"" + servers.replace('\'', '"').replace("\"", "\\\"") + "\"}");
		c.remoteInvoke("SessionService", "updateSessionConfig", new Object[] { config });
		JSONObject stored = (JSONObject) c.remoteInvoke("SessionService", "getSessionConfig", new Object[0]).getResult();
		assertEquals(2, stored.getInt("sampleinterval"));
		assertTrue(stored.getString("server").contains(wrong));
		// Checks that the stored interval also reached the running sampler thread, not only the
		// configuration store.
		assertEquals(2, SessionListener.getSessionThread().getInterval());
		List<String> remote = sessionIds(c, path);
		// Reaching this server through its own URL must list at least the local sessions plus the
		// second connector's session.
		assertTrue(remote.containsAll(sessionIds(c, "CurrentServer")) && remote.contains(otherId));
		assertTrue(error(c, "getAllSessionMsgByURL", wrong).contains("SESSION_MANAGE_REMOTE_EXCEPTION"));

		JSONArray logs = (JSONArray) c.remoteInvoke("SessionService", "getOperationLogBySessionId", new Object[] { otherId }).getResult();
		assertEquals(1, logs.length());
		assertTrue(logs.getJSONObject(0).toString().contains("地区视图"));
		// An unknown session id gives an empty list, not an error.
		assertEquals(0, ((JSONArray) c.remoteInvoke("SessionService", "getOperationLogBySessionId", new Object[] { "NO.such" }).getResult()).length());

		c.remoteInvoke("SessionService", "invalidateSession", new Object[] { otherId });
		assertFalse(sessionIds(c, "CurrentServer").contains(otherId));
		try {
			// After invalidation, the old session's next call must be refused with
			// CLIENT_USER_NOT_LOGIN.
			other.remoteInvoke("ClientReportService", "openQuery", new Object[] { "MEM." + view });
			fail("session still alive");
		} catch (RemoteException e) {
			assertTrue(e.getMessage().contains("CLIENT_USER_NOT_LOGIN"));
		}
	}

	/**
	 * Returns the RemoteException message of a SessionService call and fails the test if the call
	 * succeeds; fail throws, so the null return is never reached.
	 */
	private static String error(ClientConnector c, String method, Object... args) {
		try {
			c.remoteInvoke("SessionService", method, args);
		} catch (RemoteException e) {
			return e.getMessage();
		}
		fail(method + " gave no error");
		return null;
	}

	@Test
	public void samplesSessionsAndReportsThem() throws Exception {
		ClientConnector c = Fixture.sales();
		ClientConnector other = new ClientConnector(TestServer.url());
		String otherId = newSession(c, other);
		// Minute precision is the text form passed as BeginTime, EndTime and to
		// deleteSessionHistoryInfo below.
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String begin = minute.format(new Date());
		SessionThread sampler = new SessionThread();
		sampler.setInterval(0);
		sampler.start();
		int rows = 0;
		// Polls t_session up to 100 times, 50 ms apart (about five seconds), and stops as soon as
		// a row's c_sessionids contains the new session.
		for (int i = 0; i < 100 && rows == 0; i++) {
			Thread.sleep(50);
			rows = count("select count(*) from t_session where c_sessionids like '%" + otherId + "%'");
		}
		sampler.setInterval(100);
		Thread.sleep(500);
		// The sampler must end within five seconds of the interrupt, otherwise isAlive stays true
		// and the test fails.
		sampler.interrupt();
		sampler.join(5000);
		assertFalse(sampler.isAlive());
		assertTrue(rows > 0);
		// The end of the window is two minutes ahead, so rows written during the current minute
		// fall inside it.
		String end = minute.format(new Date(System.currentTimeMillis() + 120000));

		SessionReportQueryData report = new SessionReportQueryData();
		report.init();
		// The report declares exactly two parameters, BeginTime and EndTime, which are set next.
		assertEquals(2, report.getParameters().size());
		report.setParameterValue("BeginTime", begin, begin);
		report.setParameterValue("EndTime", end, end);
		GridData page = report.getGridData(0, 1000);
		int found = 0;
		for (List<CellData> row : page.getData()) {
			// Column 0 holds the session id and column 1 the user name; the second connector's
			// session must appear in exactly one row.
			if (row.get(0).getStringValue().equals(otherId)) {
				assertEquals("admin", row.get(1).getStringValue());
				found++;
			}
		}
		assertEquals(1, found);
		assertEquals(page.getData().size(), report.getRowCount());
		assertTrue(report.getRowCount() >= 2);
		// With at least two rows present, a page requested with 1 and 1 must contain exactly one
		// row.
		assertEquals(1, report.getGridData(1, 1).getData().size());
		// A value that is not a time must make the query throw a BOFException whose code is
		// PARAM_VALUE_ERROR.
		report.setParameterValue("EndTime", "tomorrow", "tomorrow");
		try {
			report.getGridData(0, 10);
			fail("bad time accepted");
		} catch (BOFException e) {
			assertEquals("PARAM_VALUE_ERROR", e.getErrorCode().name());
		}

		// Deleting the window must remove at least the rows counted for the session. A begin time
		// of x returns -1 instead of throwing.
		int deleted = ((Number) c.remoteInvoke("SessionService", "deleteSessionHistoryInfo", new Object[] { begin, end }).getResult()).intValue();
		assertTrue(deleted >= rows);
		assertEquals(0, count("select count(*) from t_session where c_sessionids like '%" + otherId + "%'"));
		assertEquals(-1, ((Number) c.remoteInvoke("SessionService", "deleteSessionHistoryInfo", new Object[] { "x", end }).getResult()).intValue());
		other.close();
	}

	/**
	 * Runs a query that yields one number against the repository database and reads the first
	 * column of the first row; the connection is closed even when the query throws.
	 */
	static int count(String sql) throws Exception {
		Connection conn = DbUtil.getRepoConnection();
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}
}
