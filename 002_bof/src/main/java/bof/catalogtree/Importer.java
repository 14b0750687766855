/*
 * Base class for importers that rebuild catalog nodes from exported XML elements. Subclasses
 * choose their element types through accept and implement importElement. They may call importNode,
 * which creates or updates the tree node through ResourceTreeNodeDAO and returns it wrapped as a
 * CatalogElement.
 */
package bof.catalogtree;

import java.util.Date;

import org.w3c.dom.Element;

import bof.util.StringUtil;
import bof.util.XmlUtility;

/**
 * 导入器的基类：读回导出器写出的XML元素（标签为元素类型），重建资源和目录节点。
 */
public abstract class Importer {

	protected ICatalogTreeModule catalogTreeModule;

	public Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/** 是否接受该类型（XML标签）的元素 */
	public abstract boolean accept(String elementType);

	/** 导入一个元素到 parentId 下，返回元素 id */
	public abstract String importElement(String parentId, Element element);

	/**
	 * 按元素的目录属性和权限建立节点；同 id 的节点已存在时就地更新（不移动）。类型取自标签名。
	 */
	protected ICatalogElement importNode(String parentId, Element element) {
		String id = element.getAttribute("id");
		ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();
		ResourceTreeNode node = dao.load(id);
		// Parent id and created date are set only for a new node, so an existing node keeps both
		// across imports.
		boolean isNew = node == null;
		if (isNew) {
			node = new ResourceTreeNode();
			node.setId(id);
			node.setParentId(parentId);
			node.setCreatedDate(new Date());
		}
		node.setName(element.getAttribute("name"));
		node.setAlias(element.getAttribute("alias"));
		node.setDesc(element.getAttribute("desc"));
		node.setType(element.getTagName());
		String order = element.getAttribute("order");
		// An empty or absent order becomes 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		node.setOrder(StringUtil.isNullOrEmpty(order) ? 0 : Integer.parseInt(order));
		// hasAttribute separates an absent extended attribute, stored as null, from one that is
		// present, whose text is kept as is.
		node.setExtended(element.hasAttribute("extended") ? element.getAttribute("extended") : null);
		// Permissions are replaced only when a permissions child exists, so an updated node
		// without one keeps its old grants.
		Element permissions = XmlUtility.getChildElementByTagName(element, CatalogTreeModule.PERMISSIONS);
		if (permissions != null) {
			node.setPermission(CatalogTreeModule.toPermissionXml(permissions));
		}
		node.setLastModifiedDate(new Date());
		// A new node is inserted with save and a loaded node is written back with update, matching
		// how each was obtained from the session.
		if (isNew) {
			dao.save(node);
		} else {
			dao.update(node);
		}
		return new CatalogElement(node);
	}
}
