/*
 * Exercises the SDK's UserService end to end, creating, updating, linking and deleting roles,
 * groups and users on the running server as admin. Results are checked through the service and by
 * counting rows directly in the server's repository database. Fresh connectors try logging in to
 * prove the stored passwords work. A second test expects the service's error codes for unknown ids
 * and taken names.
 */
package com.galtanor.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.sdk.RemoteException;
import bof.web.TestServer;

/**
 * The SDK's user service against the running server.
 */
public class UserServiceTest {

	/**
	 * fail throws an AssertionError, which the RemoteException handler does not catch, so a call
	 * that succeeds fails the test with the expected code as its message.
	 */
	private static void assertFails(String retCode, Runnable call) {
		try {
			call.run();
			fail(retCode);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(retCode));
		}
	}

	/**
	 * Counts rows of the server's repository (its committed state) with a query of one parameter.
	 */
	private static int count(String sql, String param) throws Exception {
		// A new connection per count sees only what the server has committed. A count(*) query
		// always returns exactly one row, so the result of next() needs no check.
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
				PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, param);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void managesUsersGroupsAndRolesOnTheServer() throws Exception {
		ClientConnector admin = TestServer.admin();
		UserService s = new UserService(admin);
		String roleA = s.createRole("sdkRoleA", "角色甲", "");
		String roleB = s.createRole("sdkRoleB", "角色乙", "");
		s.updateRole(roleB, "角色乙二", "说明");
		assertEquals("角色乙二", s.getRoleById(roleB).getAlias());
		String parent = s.createGroup("sdkGroup", "部门", "", "");
		String child = s.createGroup("sdkGroupSub", "科室", "", parent);
		s.updateGroup(child, "科室二", "说明");
		Group group = s.getGroupByName("sdkGroupSub");
		assertEquals(child, group.getId());
		assertEquals("科室二", group.getAlias());
		s.addRolesToGroup(child, Arrays.asList(roleA, roleB));
		assertEquals(2, count("select count(*) from t_group_role where c_groupid = ?", child));

		String user1 = s.createUser("sdkUser1", "用户一", "", "pw1", child);
		String user2 = s.createUser("sdkUser2", "用户二", "", "pw1", "");
		// the same password is stored under a different salt for each user
		assertEquals(2, count("select count(distinct c_password) from t_user where c_name like ?", "sdkUser%"));
		s.addRolesToUser(user1, new String[] { roleA, roleB });
		assertEquals(2, count("select count(*) from t_user_role where c_userid = ?", user1));
		s.updateUser(user2, "用户二改", "说明", "pw2b");
		// Both users match the name prefix, and the list has sdkUser1 first.
		List<?> found = s.searchUserLikeName("sdkUser");
		assertEquals(2, found.size());
		assertEquals("sdkUser1", ((User) found.get(0)).getName());
		assertEquals("用户二改", ((User) found.get(1)).getAlias());
		assertEquals(user2, s.getUserByName("sdkUser2").getId());
		assertTrue(new ClientConnector(TestServer.url()).open("sdkUser2", "pw2b"));
		// the unsalted SHA-256 that an earlier repository holds still logs in
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("galtanor.repository") + "/galtanor", "SA", "");
				PreparedStatement st = conn.prepareStatement("update t_user set c_password = ? where c_id = ?")) {
			// Overwrites user1's stored password with the lowercase hex SHA-256 digest of pw1 that
			// HexFormat produces.
			st.setString(1, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("pw1".getBytes("UTF-8"))));
			st.setString(2, user1);
			st.executeUpdate();
		}
		assertTrue(new ClientConnector(TestServer.url()).open("sdkUser1", "pw1"));

		s.deleteUser(user1);
		assertEquals(1, s.searchUserLikeName("sdkUser").size());
		s.deleteRole(roleA);
		// Deleting roleA also removes its link to the group, leaving only roleB's, so the count
		// drops from 2 to 1.
		assertEquals(1, count("select count(*) from t_group_role where c_groupid = ?", child));
		s.deleteGroup(parent);
		// Deleting the parent group also removed its child group.
		assertNull(admin.remoteInvoke("UserService", "getGroupByName", new Object[] { "sdkGroupSub" }).getResult());
		// user1 was deleted, so its login now fails.
		assertFalse(new ClientConnector(TestServer.url()).open("sdkUser1", "pw1"));
	}

	@Test
	public void reportsUnknownIdsAndTakenNames() throws Exception {
		UserService s = new UserService(TestServer.admin());
		assertFails("USER_NOT_FOUND", () -> s.deleteUser("no-such-user"));
		String adminId = s.getUserByName("admin").getId();
		assertFails("ROLE_NOT_FOUND", () -> s.addRolesToUser(adminId, new String[] { "no-such-role" }));
		assertFails("GROUP_NOT_FOUND", () -> s.createGroup("sdkOrphan", "", "", "no-such-group"));
		assertFails("USER_EXISTS", () -> s.createUser("admin", "", "", "x", ""));
	}
}
