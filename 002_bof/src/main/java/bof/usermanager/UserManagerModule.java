/*
 * Stores users, groups and roles through the DAO module's Hibernate session and decides what the
 * current user may do. activate registers the three entity classes; afterStartup then creates any
 * missing built-in role and users and commits. Role checks merge a user's own role ids with those
 * of all the user's groups, so rights granted either way count. Passwords are stored as salted
 * PBKDF2 hashes, while unsalted SHA-256 values still match. Export and import move the whole set
 * as XML in the order roles, groups, users.
 */
package bof.usermanager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import bof.framework.IFrameworkListener;
import bof.framework.IModule;
import bof.repository.IDAOModule;
import bof.state.IStateModule;
import bof.user.IDepartment;
import bof.user.IRole;
import bof.user.IUser;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

/**
 * Users, groups and roles stored in the repository. A user holding the role ADMIN, directly or
 * through a group, is an administrator. The first start writes that role, the user admin
 * (password admin) and the user SERVICE that background work runs as.
 */
public class UserManagerModule implements IUserManagerModule, IModule, IFrameworkListener {
	private static final Logger log = Logger.getLogger(UserManagerModule.class);

	public static final String ADMIN_ROLE_ID = "ADMIN";

	private IDAOModule daoModule;

	private IStateModule stateModule;

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * Registers the entity classes with the DAO module; the loads and HQL queries below name these
	 * classes.
	 */
	public void activate() {
		daoModule.addPOJOClass(User.class);
		daoModule.addPOJOClass(UserGroup.class);
		daoModule.addPOJOClass(Role.class);
	}

	/**
	 * Creates each piece only when it is missing, so later starts change nothing. A
	 * RuntimeException rolls back the whole setup and is rethrown, so a partial setup is not
	 * committed.
	 */
	public void afterStartup() {
		try {
			Session session = daoModule.getSession();
			if (session.get(Role.class, ADMIN_ROLE_ID) == null) {
				Role role = new Role();
				role.setId(ADMIN_ROLE_ID);
				role.setName(ADMIN_ROLE_ID);
				role.setAlias("系统管理员");
				session.save(role);
			}
			// admin is looked up by name because its id is a random UUID, while SERVICE has a
			// fixed id. SERVICE gets a random UUID as its password, which is only stored in hashed
			// form.
			if (getUserByName("admin") == null)
				createAdmin(session, UUIDGenerator.generate(), "admin", "系统管理员", "admin");
			if (session.get(User.class, "SERVICE") == null)
				createAdmin(session, "SERVICE", "SERVICE", "系统服务", UUIDGenerator.generate());
			daoModule.doCommit();
		} catch (RuntimeException e) {
			daoModule.doRollback();
			throw e;
		}
	}

	/**
	 * Grants ADMIN directly through roleIds, not through a group; the row is written by the commit
	 * in afterStartup.
	 */
	private void createAdmin(Session session, String id, String name, String alias, String password) {
		User user = new User();
		user.setId(id);
		user.setName(name);
		user.setAlias(alias);
		user.setPassword(encodePassword(password));
		user.getRoleIds().add(ADMIN_ROLE_ID);
		session.save(user);
		log.info("created user " + name);
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HexFormat HEX = HexFormat.of();

	/**
	 * The password's PBKDF2 hash under a new random salt, stored as "salt:hash" in hex.
	 */
	static String encodePassword(String password) {
		// A new 16-byte salt on each call means the same password encodes differently each time,
		// so stored values must be checked with matchesPassword. Result shape: 32 hex salt
		// characters, a colon, then 64 hex hash characters (256 bits).
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return HEX.formatHex(salt) + ":" + hash(password, salt);
	}

	/**
	 * Whether the password gives the stored hash; a stored hash without a salt is the plain SHA-256
	 * that earlier repositories hold.
	 */
	static boolean matchesPassword(String password, String stored) {
		// The first colon decides the format. With no colon, the value is compared with the
		// unsalted SHA-256 hex; a null stored value gives -1 and never matches. Otherwise the part
		// before the colon is hex-decoded as the salt, and the rest must equal the PBKDF2 hex.
		int colon = stored == null ? -1 : stored.indexOf(':');
		if (colon < 0)
			return sha256(password).equals(stored);
		return hash(password, HEX.parseHex(stored.substring(0, colon))).equals(stored.substring(colon + 1));
	}

	private static String hash(String password, byte[] salt) {
		try {
			// PBKDF2 with 10000 iterations and a 256-bit key; a null password hashes the same as
			// an empty one.
			PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, 10000, 256);
			return HEX.formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked, so callers need not declare the checked exception.
			throw new IllegalStateException(e);
		}
	}

	private static String sha256(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The digest is taken over UTF-8 bytes and written as lowercase hex through the shared
			// HexFormat.
			return HEX.formatHex(md.digest((password == null ? "" : password).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	Session getSession() {
		return daoModule.getSession();
	}

	public User getUserById(String userId) {
		return userId == null ? null : (User) daoModule.getSession().get(User.class, userId);
	}

	User getUserByName(String name) {
		// uniqueResult throws if more than one user has the name; createUser's name check keeps
		// names distinct.
		return (User) daoModule.getSession().createQuery("from User where name = ?")
				.setString(0, name).uniqueResult();
	}

	UserGroup getGroupById(String groupId) {
		return groupId == null ? null : (UserGroup) daoModule.getSession().get(UserGroup.class, groupId);
	}

	Role getRoleById(String roleId) {
		return roleId == null ? null : (Role) daoModule.getSession().get(Role.class, roleId);
	}

	/**
	 * The user of that name when the password matches, else null.
	 */
	User checkLogin(String name, String password) {
		// An unknown name and a wrong password both give null.
		User user = getUserByName(name);
		if (user != null && matchesPassword(password, user.getPassword()))
			return user;
		return null;
	}

	public IUser getCurrentUser() {
		return stateModule.getCurrentUser();
	}

	public boolean isAdmin(String userId) {
		// Loads the user and all roles (own and via groups) on every call; an unknown userId gives
		// an empty list and so false.
		for (IRole role : getAllRolesOfUser(userId)) {
			if (ADMIN_ROLE_ID.equals(role.getId()))
				return true;
		}
		return false;
	}

	public boolean isCurUserFuncTypeAccessible(String functionTypeName) {
		IUser user = getCurrentUser();
		if (user == null)
			return false;
		for (Role role : getAllRolesOfUser(user.getId())) {
			// ADMIN grants every function name; otherwise the name must appear exactly in some
			// role's functionNames. With no current user, the result is false.
			if (ADMIN_ROLE_ID.equals(role.getId()) || role.getFunctionNames().contains(functionTypeName))
				return true;
		}
		return false;
	}

	public int getCurrentUserQueryMaxRow() {
		IUser user = getCurrentUser();
		// Reloads the user from the repository, so a limit changed after login applies to the user
		// object held in the session state.
		User stored = user == null ? null : getUserById(user.getId());
		// Example: a queryMaxRow of null, 0 or -5 gives Integer.MAX_VALUE, while 200 gives 200.
		if (stored == null || stored.getQueryMaxRow() == null || stored.getQueryMaxRow().intValue() <= 0)
			return Integer.MAX_VALUE;
		return stored.getQueryMaxRow().intValue();
	}

	/**
	 * The department set as the user's default, else the first of the user's groups.
	 */
	public IDepartment getDefaultDepartment(String userId) {
		User user = getUserById(userId);
		if (user == null)
			return null;
		// getGroupById returns null for a null id. So an unset default, or a default id that finds
		// no group, falls through to the first group by name.
		UserGroup group = getGroupById(user.getDefaultDepartmentId());
		if (group != null)
			return group;
		List<UserGroup> groups = getAllDepartmentsOfUser(userId);
		return groups.isEmpty() ? null : groups.get(0);
	}

	/**
	 * The groups the user belongs to, ordered by name.
	 */
	@SuppressWarnings("unchecked")
	public List<UserGroup> getAllDepartmentsOfUser(String userId) {
		User user = getUserById(userId);
		// The empty check avoids running an IN query with an empty parameter list and returns a
		// new empty list instead.
		if (user == null || user.getGroupIds().isEmpty())
			return new ArrayList<UserGroup>();
		return daoModule.getSession().createQuery("from UserGroup where id in (:ids) order by name")
				.setParameterList("ids", user.getGroupIds()).list();
	}

	/**
	 * Returns the same list as getAllDepartmentsOfUser.
	 */
	public List<UserGroup> getDepartmentsOfUser(String userId) {
		return getAllDepartmentsOfUser(userId);
	}

	public IDepartment getParentDepartment(String departmentId) {
		UserGroup group = getGroupById(departmentId);
		// A root group or an unknown id gives null.
		return group == null ? null : group.getParentGroup();
	}

	public List<Role> getAllRolesOfGroup(String groupId) {
		UserGroup group = getGroupById(groupId);
		return group == null ? new ArrayList<Role>() : getRoles(group.getRoleIds());
	}

	/**
	 * The roles given to the user and to the user's groups.
	 */
	public List<Role> getAllRolesOfUser(String userId) {
		User user = getUserById(userId);
		if (user == null)
			return new ArrayList<Role>();
		// The LinkedHashSet drops a role reached both directly and through a group, so each role
		// is loaded once; the order comes from the query's order by name.
		Set<String> ids = new LinkedHashSet<String>(user.getRoleIds());
		for (UserGroup group : getAllDepartmentsOfUser(userId))
			ids.addAll(group.getRoleIds());
		return getRoles(ids);
	}

	@SuppressWarnings("unchecked")
	private List<Role> getRoles(Collection<String> ids) {
		// Same empty-list guard as for groups.
		if (ids.isEmpty())
			return new ArrayList<Role>();
		return daoModule.getSession().createQuery("from Role where id in (:ids) order by name")
				.setParameterList("ids", ids).list();
	}

	@SuppressWarnings("unchecked")
	public void exportUserManagerInfo(TransformerHandler handler) throws SAXException {
		Session session = daoModule.getSession();
		// Writes roles, then groups, then users, each as an empty element with all its data in
		// attributes; importUserManagerInfo reads them back in that order.
		handler.startElement("", "", "roles", new AttributesImpl());
		for (Role role : (List<Role>) session.createQuery("from Role order by name").list()) {
			AttributesImpl attrs = attributes(role.getId(), role.getName(), role.getAlias(), role.getDesc());
			XmlUtility.addAttribute(attrs, "systemId", role.getSystemId());
			XmlUtility.addAttribute(attrs, "componentDefine", role.getComponentDefine());
			// Multi-valued fields are joined with commas and split on commas on import, so names
			// in them must not contain commas.
			XmlUtility.addAttribute(attrs, "functions", String.join(",", role.getFunctionNames()));
			handler.startElement("", "", "role", attrs);
			handler.endElement("", "", "role");
		}
		handler.endElement("", "", "roles");
		handler.startElement("", "", "groups", new AttributesImpl());
		for (UserGroup group : (List<UserGroup>) session.createQuery("from UserGroup order by name").list()) {
			AttributesImpl attrs = attributes(group.getId(), group.getName(), group.getAlias(), group.getDesc());
			XmlUtility.addAttribute(attrs, "departmentCode", group.getDepartmentCode());
			XmlUtility.addAttribute(attrs, "parentId",
					group.getParentGroup() == null ? null : group.getParentGroup().getId());
			XmlUtility.addAttribute(attrs, "roles", String.join(",", group.getRoleIds()));
			handler.startElement("", "", "group", attrs);
			handler.endElement("", "", "group");
		}
		handler.endElement("", "", "groups");
		handler.startElement("", "", "users", new AttributesImpl());
		for (User user : (List<User>) session.createQuery("from User order by name").list()) {
			AttributesImpl attrs = attributes(user.getId(), user.getName(), user.getAlias(), user.getDesc());
			// The encoded value is exported as it is, so imported users keep the same passwords
			// without encoding again.
			XmlUtility.addAttribute(attrs, "password", user.getPassword());
			XmlUtility.addAttribute(attrs, "defaultDepartment", user.getDefaultDepartmentId());
			XmlUtility.addAttribute(attrs, "queryMaxRow", user.getQueryMaxRow());
			XmlUtility.addAttribute(attrs, "groups", String.join(",", user.getGroupIds()));
			XmlUtility.addAttribute(attrs, "roles", String.join(",", user.getRoleIds()));
			handler.startElement("", "", "user", attrs);
			handler.endElement("", "", "user");
		}
		handler.endElement("", "", "users");
	}

	/**
	 * 读回 exportUserManagerInfo 写出的角色、部门和用户，同 id 的被覆盖
	 */
	public void importUserManagerInfo(Element element) {
		Session session = daoModule.getSession();
		// merge copies each element onto the stored row with the same id, or inserts the row when
		// there is none. DOM getAttribute gives "" for an absent attribute.
		for (Element e : children(element, "roles")) {
			Role role = new Role();
			role.setId(e.getAttribute("id"));
			role.setName(e.getAttribute("name"));
			role.setAlias(e.getAttribute("alias"));
			role.setDesc(e.getAttribute("desc"));
			role.setSystemId(e.getAttribute("systemId"));
			role.setComponentDefine(e.getAttribute("componentDefine"));
			role.setFunctionNames(split(e.getAttribute("functions")));
			session.merge(role);
		}
		// Groups take two passes: all groups are merged first and parents are linked afterwards,
		// so a parent listed after its child already exists when the link is set.
		List<Element> groups = children(element, "groups");
		for (Element e : groups) {
			UserGroup group = new UserGroup();
			group.setId(e.getAttribute("id"));
			group.setName(e.getAttribute("name"));
			group.setAlias(e.getAttribute("alias"));
			group.setDesc(e.getAttribute("desc"));
			group.setDepartmentCode(e.getAttribute("departmentCode"));
			group.setRoleIds(split(e.getAttribute("roles")));
			session.merge(group);
		}
		for (Element e : groups) {
			// get returns the persistent instance merged above, so setting its parent needs no
			// further merge.
			UserGroup group = (UserGroup) session.get(UserGroup.class, e.getAttribute("id"));
			String parentId = e.getAttribute("parentId");
			// An empty parentId makes a root group; an id with no group behind it also gives null.
			group.setParentGroup(parentId.length() == 0 ? null : (UserGroup) session.get(UserGroup.class, parentId));
		}
		for (Element e : children(element, "users")) {
			User user = new User();
			user.setId(e.getAttribute("id"));
			user.setName(e.getAttribute("name"));
			user.setAlias(e.getAttribute("alias"));
			user.setDesc(e.getAttribute("desc"));
			user.setPassword(e.getAttribute("password"));
			user.setDefaultDepartmentId(e.getAttribute("defaultDepartment"));
			String maxRow = e.getAttribute("queryMaxRow");
			// An empty attribute means no limit; a non-numeric value throws NumberFormatException
			// and stops the import partway.
			user.setQueryMaxRow(maxRow.length() == 0 ? null : Integer.valueOf(maxRow));
			user.setGroupIds(split(e.getAttribute("groups")));
			user.setRoleIds(split(e.getAttribute("roles")));
			session.merge(user);
		}
	}

	/** tag 子元素下的各元素 */
	private List<Element> children(Element element, String tag) {
		// A missing section gives an empty list, so the other sections still import.
		Element parent = XmlUtility.getChildElementByTagName(element, tag);
		return parent == null ? new ArrayList<Element>() : XmlUtility.getChildElements(parent);
	}

	private Set<String> split(String values) {
		Set<String> result = new LinkedHashSet<String>();
		// Empty pieces are skipped, so "" gives an empty set and "a,,b" gives {a, b}; first-seen
		// order is kept and duplicates drop.
		for (String value : values.split(",")) {
			if (value.length() > 0)
				result.add(value);
		}
		return result;
	}

	private AttributesImpl attributes(String id, String name, String alias, String desc) {
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", id);
		XmlUtility.addAttribute(attrs, "name", name);
		XmlUtility.addAttribute(attrs, "alias", alias);
		XmlUtility.addAttribute(attrs, "desc", desc);
		return attrs;
	}
}
