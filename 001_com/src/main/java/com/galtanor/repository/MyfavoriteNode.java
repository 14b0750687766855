/*
 * Bean for one favorites entry, with names, type, two ordering values and created and modified
 * dates, exposed through IResource and IResourceDate. The entry stores only the ID of the
 * catalog-tree node it points at. getRealNode resolves that ID through the singleton
 * ResourceTreeNodeDAO whenever it is called, and nothing is held here between calls.
 */
package com.galtanor.repository;

import bof.catalogtree.ResourceTreeNode;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.repository.IResource;
import bof.repository.IResourceDate;
import java.util.Date;

/**
 * 收藏夹结点
 */
public class MyfavoriteNode implements IResource, IResourceDate {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private String extended;
	/**
	 * Two separate ordering values; order and customOrder are stored independently, and neither is
	 * derived from the other in this class.
	 */
	private int order;
	private int customOrder;
	private Date createdDate;
	private Date lastModifiedDate;
	/**
	 * ID of the favorited catalog-tree node, read only by getRealNode.
	 */
	private String realNodeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getCustomOrder() {
		return customOrder;
	}

	public void setCustomOrder(int customOrder) {
		this.customOrder = customOrder;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * 收藏的目录树结点，不存在时为null
	 */
	public ResourceTreeNode getRealNode() {
		// Looks the node up again on every call instead of keeping a reference to it.
		return ResourceTreeNodeDAO.getInstance().load(realNodeId);
	}
}
