package bof.usermanager;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

import bof.user.IDepartment;
import bof.user.IRole;
import bof.user.IUser;

/**
 * Users, groups (departments), roles and the function rights granted through roles.
 */
public interface IUserManagerModule {
	IUser getUserById(String userId);

	IUser getCurrentUser();

	boolean isAdmin(String userId);

	/**
	 * Whether the current user holds the function right of that name; an administrator holds all.
	 */
	boolean isCurUserFuncTypeAccessible(String functionTypeName);

	/**
	 * The most rows the current user may query; Integer.MAX_VALUE means no limit.
	 */
	int getCurrentUserQueryMaxRow();

	IDepartment getDefaultDepartment(String userId);

	List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	List<? extends IDepartment> getDepartmentsOfUser(String userId);

	IDepartment getParentDepartment(String departmentId);

	List<? extends IRole> getAllRolesOfGroup(String groupId);

	List<? extends IRole> getAllRolesOfUser(String userId);

	void exportUserManagerInfo(TransformerHandler handler) throws SAXException;

	/** 读回 exportUserManagerInfo 写出的内容（element 为其外层元素） */
	void importUserManagerInfo(org.w3c.dom.Element element);
}
