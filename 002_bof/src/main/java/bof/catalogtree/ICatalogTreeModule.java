/*
 * Declares the catalog tree service. Callers register per-type DAOs, exporters, importers,
 * duplicators, folder types and hidden types. The service then looks up, checks permissions on,
 * creates, copies, updates and deletes elements. Lookups by id return null when the element does
 * not exist. Permission checks are made for the current user, either by PurviewType or by its name
 * as a string.
 */
package bof.catalogtree;

import java.util.List;

import bof.repository.IResource;

/**
 * 目录树：每个资源都是树上的一个带权限的节点。
 */
public interface ICatalogTreeModule {

	/**
	 * Registers the DAO that loads, saves and deletes the resource behind elements of this element
	 * type.
	 */
	void registerDAO(String elementType, IResourceDAO<?> dao);

	/** 登记一对导入器、导出器 */
	void registerExporter(Importer importer, Exporter exporter);

	/**
	 * Registers an exporter on its own, without a paired importer.
	 */
	void registerExporter(IExporter exporter);

	/** 登记不在目录树上显示的元素类型 */
	void registerNonChildElementType(String elementType);

	void registerFolderType(String elementType);

	void registerDuplicator(Duplicator duplicator);

	/** 不存在时返回 null */
	ICatalogElement getCatalogElementById(String id);

	/** 节点的原始元素，不存在时返回 null */
	ICatalogElement getResourceNodeById(String id);

	ICatalogElement getParentCatalogElement(String id);

	/**
	 * Children of a parent element as concrete CatalogElement objects, not as the interface.
	 */
	List<CatalogElement> getChildElements(String parentId);

	/** 当前用户拥有指定权限（PurviewType 的名字）的子元素 */
	List<CatalogElement> getChildElementsWithPurviewType(String parentId, String purviewType);

	ICatalogElement getChildElementByName(String parentId, String name);

	ICatalogElement getChildElementByType(String parentId, String type);

	List<CatalogElement> getRootElements();

	/** 从根开始的路径，元素不存在时返回空串 */
	String getCatalogElementFullPath(String id);

	/** 当前用户是否有该权限 */
	boolean isAccessible(String id, PurviewType type);

	boolean isCatalogElementAccessible(String id, String purviewType);

	/** 没有权限时抛出 BOFException(NO_PERMISSION) */
	void assertAccessible(String id, PurviewType type);

	/** 载入元素的整个子树 */
	void initDescendants(String id);

	/**
	 * Creates an element with a caller-chosen id, unlike createFolder, which generates the id.
	 */
	ICatalogElement createCatalogElement(String parentId, String id, String name, String alias,
			String desc, int order, String type);

	/**
	 * 新建文件夹（id自动生成）；uniqueName 为 true 时同一父节点下已有同名元素则抛出
	 * CATALOG_ELEMENT_EXIST
	 */
	ICatalogElement createFolder(String parentId, String name, String alias, String desc,
			String type, boolean uniqueName);

	ICatalogElement createResourceNode(String parentId, IResource resource, String type);

	/**
	 * Same as the overload above, with an explicit sort order for the new node.
	 */
	ICatalogElement createResourceNode(String parentId, IResource resource, String type, int order);

	/** 在 toElement 下复制 srcElement 的节点（连同权限），新节点用给定的 id、名字 */
	ICatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement,
			String newId, String name, String alias, String desc);

	void updateCatalogElement(String id, String alias, String desc);

	void changeCatalogElementType(String id, String type);

	/** 元素被其它元素（它自己的子孙除外）引用时抛出 BOFException(ELEMENT_REFERENCED)，详情为引用者的路径 */
	void assertDeletable(String id);

	/** 检查写权限和引用后删除元素、其子孙及对应的资源 */
	void deleteCatalogElement(String id);

	void deleteCatalogElementWithoutCheck(String id);

	/**
	 * Review status of an element, as one of the ResourceStatus values kept on its tree node.
	 */
	ResourceStatus getResourceTreeNodeStatus(String id);

	void updateResourceTreeNodeStatus(String id, ResourceStatus status);
}
