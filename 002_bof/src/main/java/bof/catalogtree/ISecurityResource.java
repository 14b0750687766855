/*
 * Resource that exposes its id, its type and the permission XML assigned to it.
 */
package bof.catalogtree;

/**
 * 带有权限分配的资源。
 */
public interface ISecurityResource {

	String getId();

	String getType();

	/** 分配到该资源上的权限（XML） */
	String getAssignedPermissionXML();
}
