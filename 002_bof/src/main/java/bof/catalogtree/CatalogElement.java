/*
 * Read-only view over a ResourceTreeNode, where most getters pass the node's value straight
 * through. isFolder and isHiddenInBrowse ask the CatalogTreeModule singleton whether the node's
 * type was registered. isHasChild queries ResourceTreeNodeDAO on every call.
 */
package bof.catalogtree;

import java.util.Date;

import bof.util.JSONFields;

/**
 * 目录树元素：包装一个目录树节点。
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "order",
		"folder", "hasChild", "hiddenInBrowse", "extended", "realNodeId",
		"status", "createdDate", "lastModifiedDate" })
public class CatalogElement implements ICatalogElement, ISecurityResource {

	// The node is held by reference, so changes made through getNode show up in every getter.
	private final ResourceTreeNode node;

	public CatalogElement(ResourceTreeNode node) {
		this.node = node;
	}

	public ResourceTreeNode getNode() {
		return node;
	}

	public String getId() {
		return node.getId();
	}

	public String getName() {
		return node.getName();
	}

	public String getAlias() {
		return node.getAlias();
	}

	public String getDesc() {
		return node.getDesc();
	}

	public String getType() {
		return node.getType();
	}

	public int getOrder() {
		return node.getOrder();
	}

	public int getCustomOrder() {
		return node.getOrder();
	}

	public boolean isFolder() {
		return CatalogTreeModule.getInstance().isFolderType(node.getType());
	}

	// A node without an id gives false without touching the DAO.
	public boolean isHasChild() {
		return node.getId() != null && ResourceTreeNodeDAO.getInstance().hasChildren(node.getId());
	}

	public boolean isHiddenInBrowse() {
		return CatalogTreeModule.getInstance().isNonChildElementType(node.getType());
	}

	public String getExtended() {
		return node.getExtended();
	}

	public String getRealNodeId() {
		return node.getId();
	}

	public String getStatus() {
		return node.getStatus();
	}

	public Date getCreatedDate() {
		return node.getCreatedDate();
	}

	public Date getLastModifiedDate() {
		return node.getLastModifiedDate();
	}

	// Only the XML assigned on this node; permissions that come from ancestors are not included.
	public String getAssignedPermissionXML() {
		return node.getPermission();
	}
}
