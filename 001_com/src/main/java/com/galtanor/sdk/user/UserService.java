/*
 * Wraps calls to a remote "UserService" endpoint for users, groups and roles, sending every
 * request through the one ClientConnector given at construction. Each method packs its arguments
 * into an array in a fixed order and passes that array with the remote method name to
 * remoteInvoke. Depending on the method, the reply is discarded, cast to a String id, or copied
 * from a JSON object into a Group, User or Role. Apart from the connector, the class keeps no
 * state between calls.
 */
package com.galtanor.sdk.user;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import bof.sdk.ClientConnector;
import bof.sdk.InvokeResult;

import java.util.ArrayList;
import java.util.List;

public class UserService {

	/**
	 * Set only in the constructor and used by every method; if it is null, every call fails with a
	 * NullPointerException.
	 */
	private ClientConnector connect;

	public UserService(ClientConnector connect) {
		super();
		this.connect = connect;
	}

	/**
	 * The reply must be a JSONObject, or the cast throws ClassCastException. Its keys id, name,
	 * alias and desc are copied one-to-one into a new Group.
	 */
	public Group getGroupByName(String groupName){
		InvokeResult iret = connect.remoteInvoke("UserService", "getGroupByName", new String[] { groupName });
		JSONObject jObj = (JSONObject) iret.getResult();
		Group group = new Group();
		group.setId(jObj.getString("id"));
		group.setName(jObj.getString("name"));
		group.setAlias(jObj.getString("alias"));
		group.setDesc(jObj.getString("desc"));
		return group;
	}
	
	/**
	 * The argument order must match the remote signature exactly: name, alias, desc, password,
	 * groupId. The reply is cast to String and returned.
	 */
	public String createUser(String name,String alias,String desc,String password,String groupId){
		InvokeResult iret = connect.remoteInvoke("UserService", "createUser", new String[] { name,alias,desc,password,groupId });
		return (String) iret.getResult();
	}
	
	public void deleteUser(String userId){
		connect.remoteInvoke("UserService","deleteUser",new String[] { userId });
	}
	
	/**
	 * The user is identified only by userId, so the name cannot be changed here. Any reply is
	 * discarded.
	 */
	public void updateUser(String userId,String alias,String desc,String password){
		connect.remoteInvoke("UserService","updateUser",new String[] { userId,alias,desc,password });
	}
	
	public User getUserByName(String userName) {
		InvokeResult iret = connect.remoteInvoke("UserService", "getUserByName", new String[] { userName });
		JSONObject jObj = (JSONObject) iret.getResult();
		User user = new User();
		user.setId(jObj.getString("id"));
		user.setName(jObj.getString("name"));
		user.setAlias(jObj.getString("alias"));
		user.setDesc(jObj.getString("desc"));
		return user;
	}
	
	/**
	 * An Object[] is needed because the second element is itself a String[], which a String[]
	 * array could not hold.
	 */
	public void addRolesToUser(String userId,String[] roleIdList){
		connect.remoteInvoke("UserService", "addRolesToUser", new Object[] { userId,roleIdList });
	}

	/**
	 * Returns null when the reply is null and an empty list when the array is empty. Each element
	 * is copied into a User the same way as in getUserByName, so the raw List holds only User
	 * objects.
	 */
	public List searchUserLikeName(String userName){
		List list = new ArrayList();
		InvokeResult iret = connect.remoteInvoke("UserService", "searchUserLikeName", new String[] { userName });
		JSONArray jArray = (JSONArray) iret.getResult();
		if (jArray == null) {
			return null;
		}
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			User u = new User();
			u.setId(jObj.getString("id"));
			u.setName(jObj.getString("name"));
			u.setAlias(jObj.getString("alias"));
			u.setDesc(jObj.getString("desc"));
			list.add(u);
		}
		return list;
	}
	
	/**
	 * The role arguments go out in the order name, alias, desc. The reply is cast to String and
	 * returned.
	 */
	public String createRole(String roleName,String roleAlias,String roleDesc){
		InvokeResult result = connect.remoteInvoke("UserService", "createRole",new Object[] {roleName,roleAlias,roleDesc});
		return (String) result.getResult();
	}

	public void updateRole(String roleId,String roleAlias,String roleDesc){
		connect.remoteInvoke("UserService","updateRole",new Object[] {roleId,roleAlias,roleDesc});
	}
	
	public void deleteRole(String roleId){
		connect.remoteInvoke("UserService","deleteRole",new Object[]{roleId});
	}
	
	/**
	 * Builds the Role from the same four JSON keys used for users and groups.
	 */
	public Role getRoleById(String roleId){
		InvokeResult result = connect.remoteInvoke("UserService","getRoleById",new Object[] {roleId});
		JSONObject jsonObject = (JSONObject) result.getResult();
		Role role = new Role();
		role.setId(jsonObject.getString("id"));
		role.setName(jsonObject.getString("name"));
		role.setAlias(jsonObject.getString("alias"));
		role.setDesc(jsonObject.getString("desc"));
		return role;
	}
	
	public String createGroup(String groupName,String groupAlias,String groupDesc,String parentGroupId){
		 InvokeResult result = connect.remoteInvoke("UserService", "createGroup",new Object[]{groupName,groupAlias,groupDesc,parentGroupId,""});
		 String ret = (String) result.getResult() ;
		 return ret ;
	}
	

	public void updateGroup(String groupId,String alias,String desc){
		connect.remoteInvoke("UserService", "updateGroup",new Object[]{groupId,alias,desc,""});
	}

	public void deleteGroup(String groupId){
		connect.remoteInvoke("UserService","deleteGroup",new Object[]{groupId});
	}
	
	/**
	 * The list is sent as given, without conversion, as the second element of the argument array.
	 */
	public void addRolesToGroup(String groupId,List roleList){
		connect.remoteInvoke("UserService","addRolesToGroup",new Object[] {groupId,roleList});
	}
}
