/*
 * Provides login and logout plus editing of users, groups and roles on top of UserManagerModule,
 * sharing its Hibernate session through session(). Login stores a State under the session
 * attribute "state", which StateModule.getCurrentUser reads back, so that key ties the two classes
 * together. Updates change loaded entities in place without an explicit save, so they take effect
 * when the surrounding unit of work flushes. A lookup of a missing id throws BOFException with the
 * matching error code and the id as detail.
 */
package bof.usermanager;

import java.util.List;

import org.hibernate.Session;

import bof.BOFException;
import bof.state.IStateModule;
import bof.state.State;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

/**
 * The user service called through the RPC servlet: login and logout, and the user, group and
 * role calls of the SDK.
 */
public class UserService {
	private final UserManagerModule userManager;

	private final IStateModule stateModule;

	public UserService(UserManagerModule userManager, IStateModule stateModule) {
		this.userManager = userManager;
		this.stateModule = stateModule;
	}

	/**
	 * Puts the login state of the user into the session.
	 */
	public boolean login(String name, String password) {
		// A failed check always throws, so the method returns true only on success.
		User user = userManager.checkLogin(name, password);
		if (user == null)
			throw new BOFException(UserManagerErrorCode.LOGIN_FAILED);
		// Storing the state creates the session if none exists; the remote address is null when no
		// servlet request is bound.
		stateModule.setSessionAttribute("state", new State(user, stateModule.getRemoteAddr()));
		return true;
	}

	public void logout() {
		// Removes the login, then invalidates the whole session, which drops every other attribute
		// as well.
		stateModule.removeSessionAttribute("state");
		stateModule.getSession().invalidate();
	}

	public boolean isLogged() {
		// Also true when setCurrentUser bound a user to this thread, even without a login.
		return stateModule.getCurrentUser() != null;
	}

	public boolean isCurUserFuncTypeAccessible(String functionTypeName) {
		return userManager.isCurUserFuncTypeAccessible(functionTypeName);
	}

	public UserGroup getGroupByName(String groupName) {
		return (UserGroup) session().createQuery("from UserGroup where name = ?").setString(0, groupName)
				.uniqueResult();
	}

	public String createUser(String name, String alias, String desc, String password, String groupId) {
		// Names must be unique because lookups by name use uniqueResult; ids are random UUIDs.
		if (userManager.getUserByName(name) != null)
			throw new BOFException(UserManagerErrorCode.USER_EXISTS).setDetail(name);
		User user = new User();
		user.setId(UUIDGenerator.generate());
		user.setName(name);
		user.setAlias(alias);
		user.setDesc(desc);
		user.setPassword(UserManagerModule.encodePassword(password));
		// getGroup throws GROUP_NOT_FOUND before anything is saved; the group also becomes the
		// user's default department.
		if (!StringUtil.isNullOrEmpty(groupId)) {
			user.getGroupIds().add(getGroup(groupId).getId());
			user.setDefaultDepartmentId(groupId);
		}
		session().save(user);
		return user.getId();
	}

	public void deleteUser(String userId) {
		session().delete(getUser(userId));
	}

	/**
	 * An empty password leaves the password unchanged.
	 */
	public void updateUser(String userId, String alias, String desc, String password) {
		User user = getUser(userId);
		user.setAlias(alias);
		user.setDesc(desc);
		if (!StringUtil.isNullOrEmpty(password))
			user.setPassword(UserManagerModule.encodePassword(password));
	}

	public User getUserByName(String userName) {
		return userManager.getUserByName(userName);
	}

	/**
	 * An unknown role id throws after earlier roles were already added to the loaded user; adding
	 * a role the user already holds changes nothing because roleIds is a set.
	 */
	public void addRolesToUser(String userId, String[] roleIds) {
		User user = getUser(userId);
		for (String roleId : roleIds)
			user.getRoleIds().add(getRole(roleId).getId());
	}

	@SuppressWarnings("unchecked")
	public List<User> searchUserLikeName(String userName) {
		// The text is wrapped in % for a contains match; null becomes an empty string and so
		// matches every user.
		return session().createQuery("from User where name like ? order by name")
				.setString(0, "%" + StringUtil.nullToEmpty(userName) + "%").list();
	}

	public String createRole(String name, String alias, String desc) {
		if (session().createQuery("from Role where name = ?").setString(0, name).uniqueResult() != null)
			throw new BOFException(UserManagerErrorCode.ROLE_EXISTS).setDetail(name);
		Role role = new Role();
		role.setId(UUIDGenerator.generate());
		role.setName(name);
		role.setAlias(alias);
		role.setDesc(desc);
		// Records the current thread's system id, which is null if none was set.
		role.setSystemId(stateModule.getSystemId());
		session().save(role);
		return role.getId();
	}

	public void updateRole(String roleId, String alias, String desc) {
		Role role = getRole(roleId);
		role.setAlias(alias);
		role.setDesc(desc);
	}

	public void deleteRole(String roleId) {
		Role role = getRole(roleId);
		// Users and groups hold only role ids, so their link rows in t_user_role and t_group_role
		// are deleted by SQL before the role itself. getRole has already thrown for an unknown id.
		session().createSQLQuery("delete from t_user_role where c_roleid = ?").setString(0, roleId)
				.executeUpdate();
		session().createSQLQuery("delete from t_group_role where c_roleid = ?").setString(0, roleId)
				.executeUpdate();
		session().delete(role);
	}

	public Role getRoleById(String roleId) {
		return userManager.getRoleById(roleId);
	}

	public String createGroup(String name, String alias, String desc, String parentGroupId, String departmentCode) {
		if (getGroupByName(name) != null)
			throw new BOFException(UserManagerErrorCode.GROUP_EXISTS).setDetail(name);
		UserGroup group = new UserGroup();
		group.setId(UUIDGenerator.generate());
		group.setName(name);
		group.setAlias(alias);
		group.setDesc(desc);
		group.setDepartmentCode(departmentCode);
		if (!StringUtil.isNullOrEmpty(parentGroupId)) {
			// Sets both sides of the parent link, so the in-memory tree matches what is saved.
			group.setParentGroup(getGroup(parentGroupId));
			group.getParentGroup().getSubGroups().add(group);
		}
		session().save(group);
		return group.getId();
	}

	public void updateGroup(String groupId, String alias, String desc, String departmentCode) {
		UserGroup group = getGroup(groupId);
		group.setAlias(alias);
		group.setDesc(desc);
		group.setDepartmentCode(departmentCode);
	}

	/**
	 * Deletes the group with its sub groups; their users leave them.
	 */
	public void deleteGroup(String groupId) {
		UserGroup group = getGroup(groupId);
		if (group.getParentGroup() != null)
			group.getParentGroup().getSubGroups().remove(group);
		deleteGroupTree(group);
	}

	private void deleteGroupTree(UserGroup group) {
		// Iterates over an array copy of the sub groups, so the list may change during recursion;
		// children are deleted before their parent.
		for (UserGroup sub : group.getSubGroups().toArray(new UserGroup[0]))
			deleteGroupTree(sub);
		// flush writes pending changes before the raw SQL runs, so the SQL sees the current rows.
		session().flush();
		// Clears user membership rows and default-department references to this group, so no user
		// row still points at it.
		session().createSQLQuery("delete from t_user_group where c_groupid = ?").setString(0, group.getId())
				.executeUpdate();
		session().createSQLQuery("update t_user set c_defaultdepartment = null where c_defaultdepartment = ?")
				.setString(0, group.getId()).executeUpdate();
		session().delete(group);
	}

	public void addRolesToGroup(String groupId, List<String> roleIds) {
		UserGroup group = getGroup(groupId);
		// An unknown role id throws GROUP-side ROLE_NOT_FOUND after earlier roles were already
		// added; duplicates change nothing.
		for (String roleId : roleIds)
			group.getRoleIds().add(getRole(roleId).getId());
	}

	private Session session() {
		return userManager.getSession();
	}

	private User getUser(String userId) {
		User user = userManager.getUserById(userId);
		if (user == null)
			throw new BOFException(UserManagerErrorCode.USER_NOT_FOUND).setDetail(userId);
		return user;
	}

	private UserGroup getGroup(String groupId) {
		UserGroup group = userManager.getGroupById(groupId);
		if (group == null)
			throw new BOFException(UserManagerErrorCode.GROUP_NOT_FOUND).setDetail(groupId);
		return group;
	}

	private Role getRole(String roleId) {
		Role role = userManager.getRoleById(roleId);
		if (role == null)
			throw new BOFException(UserManagerErrorCode.ROLE_NOT_FOUND).setDetail(roleId);
		return role;
	}
}
