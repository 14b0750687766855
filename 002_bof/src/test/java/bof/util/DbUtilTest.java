/*
 * Opens HSQLDB in-memory connections through DbUtil.getConnection, which takes the database type
 * first. It writes a row through one connection and reads it back through a later one, and checks
 * that an unknown type gives null.
 */
package bof.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class DbUtilTest {

	@Test
	public void opensPooledConnectionByDatabaseType() throws Exception {
		Connection conn = DbUtil.getConnection("hsql", "ignored", "mem:dbutil", "SA", "", "test");
		Statement st = conn.createStatement();
		st.execute("create table t(a int)");
		st.execute("insert into t values (7)");
		DbUtil.closeDBObject(null, st, conn);
		try {
			// Asking again with a wrong password must fail with an authorization error rather than
			// hand back the idle connection opened with the right one.
			DbUtil.getConnection("hsql", null, "mem:dbutil", "SA", "wrong", "test");
			fail("the idle connection went to a wrong password");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("authorization"));
		}
		// The type matches regardless of case, and the table is still there because the same
		// mem:dbutil database is reached again; the second argument may be null here.
		conn = DbUtil.getConnection("HSQL", null, "mem:dbutil", "SA", "", "test");
		st = conn.createStatement();
		ResultSet rs = st.executeQuery("select a from t");
		rs.next();
		assertEquals(7, rs.getInt(1));
		DbUtil.closeDBObject(rs, st, conn);
	}

	@Test
	public void unknownTypeGivesNoConnection() throws Exception {
		assertNull(DbUtil.getConnection("nosuchdb", "s", "d", "u", "p", "n"));
	}
}
