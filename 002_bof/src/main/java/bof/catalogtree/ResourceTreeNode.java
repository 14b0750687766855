/*
 * Persistent bean for one catalog tree row, read and written by ResourceTreeNodeDAO through a
 * Hibernate session. Parent ids link the rows into a tree, and a null parentId marks a root. Type,
 * order and name drive listing and filtering, while status, permission and extended information
 * are stored as plain text.
 */
package bof.catalogtree;

import java.util.Date;

/**
 * 目录树节点（表 t_resourcetreenode）：每个资源和文件夹各占一个节点。
 */
public class ResourceTreeNode {

	/**
	 * Primary key; Importer takes it from the exported id attribute, and MetadataModule caches
	 * results under it.
	 */
	private String id;

	/**
	 * Id of the parent node; null for the root nodes that getChildren(null) returns.
	 */
	private String parentId;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Element type name, also used as the XML tag by Importer and as the filter in findByType and
	 * MacroService.
	 */
	private String type;

	/**
	 * Primary sort key in ResourceTreeNodeDAO.getChildren, with name breaking ties.
	 */
	private int order;

	/**
	 * MacroService reads this text as a macro script or as resource pack JSON, depending on the
	 * node type.
	 */
	private String extended;

	private String status;

	private String permission;

	private Date createdDate;

	/**
	 * Importer sets this to the current time on every import, for both new and existing nodes.
	 */
	private Date lastModifiedDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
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

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/** 扩展信息（JSON 文本或图片名） */
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	/** 审核状态，ResourceStatus 的名字 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** 分配的权限：&lt;permissions&gt;&lt;grant principal="" purview=""/&gt;...&lt;/permissions&gt; */
	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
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
}
