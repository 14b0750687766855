/*
 * Adapts a MyfavoriteNode to the catalog element, security resource and resource date interfaces
 * so a favorite can appear in the catalog tree. Most getters delegate to the wrapped node. Folder
 * and has-child status come from whether the node type is FAVORITE_TREENODE, worked out once at
 * construction. Setting dates or reading permission XML throws UnsupportedOperationException. The
 * customImage and detectChild values are read from the node's extended JSON.
 */
package com.galtanor.client.myfavorite;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ISecurityResource;
import bof.catalogtree.ResourceTreeNode;
import net.sf.json.JSONObject;
import bof.repository.IResourceDate;
import bof.util.JSONFields;
import bof.util.StringUtil;

import com.galtanor.repository.MyfavoriteNode;

import java.util.Date;

@JSONFields(fields = { "id", "name", "alias", "desc", "hasChild", "type",
		"createdDate", "order", "realNodeId", "customImage", "extended",
		"detectChild" })
public class MyFavoriteElement implements ISecurityResource, ICatalogElement,
		IResourceDate {

	MyfavoriteNode node = null;
	// Set only by the constructor; it backs both isFolder and isHasChild.
	boolean IS_FAVORITE_TREENODE = false;

	public MyFavoriteElement(MyfavoriteNode node) {
		this.node = node;
		// The node and its type must be non-null, or this throws NullPointerException. The type is
		// read only once, so a later type change on the node is not reflected.
		IS_FAVORITE_TREENODE = node.getType().equals("FAVORITE_TREENODE");
	}

	@Override
	public Date getCreatedDate() {
		return this.node.getCreatedDate();
	}

	@Override
	public Date getLastModifiedDate() {
		return this.node.getLastModifiedDate();
	}

	@Override
	public void setCreatedDate(Date createdDate) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastModifiedDate(Date lastModifiedDate) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAlias() {
		return this.node.getAlias();
	}

	@Override
	public String getAssignedPermissionXML() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getId() {
		return this.node.getId();
	}

	@Override
	public String getRealNodeId() {
		ResourceTreeNode n = this.node.getRealNode();
		// Null when the favorite has no real node attached; otherwise it is the id of the resource
		// the favorite points to.
		return n == null ? null : n.getId();
	}

	@Override
	public String getName() {
		return this.node.getName();
	}

	@Override
	public boolean isFolder() {
		return this.IS_FAVORITE_TREENODE;
	}

	@Override
	public String getDesc() {
		return this.node.getDesc();
	}

	@Override
	public int getOrder() {
		return this.node.getOrder();
	}

	@Override
	public String getType() {
		return this.node.getType();
	}

	@Override
	public boolean isHasChild() {
		// Every favorite folder is reported as having children, without checking the node's
		// contents.
		return this.IS_FAVORITE_TREENODE;
	}

	@Override
	public String getExtended() {
		return this.node.getExtended();
	}

	@Override
	public boolean isHiddenInBrowse() {
		return false;
	}

	public String getCustomImage() {
		String extended = this.node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		}
		// The JSON is parsed on every call. {"customImage":"x.png"} gives "x.png", and a missing
		// key or empty extended text gives null.
		JSONObject json = new JSONObject(extended);
		if (json.has("customImage")) {
			return json.getString("customImage");
		} else {
			return null;
		}
	}

	@Override
	public int getCustomOrder() {
		return this.node.getCustomOrder();
	}

	// Writes through to the wrapped node, so getCustomImage and isDetectChild see the new value
	// right away.
	public void setExtended(String extended) {
		this.node.setExtended(extended);
	}

	public boolean isDetectChild() {
		String extended = this.node.getExtended();
		if (StringUtil.isNullOrEmpty(extended) == false) {
			JSONObject json = new JSONObject(extended);
			if (json.has("detectChild")) {
				// Both an absent key and empty extended text give false.
				return json.getBoolean("detectChild");
			}
		}
		return false;
	}
}
