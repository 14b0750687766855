/*
 * Read-only view of one catalog tree element, resource or folder: its identity, display names,
 * type, ordering, flags and extended text.
 */
package bof.catalogtree;

/**
 * 目录树上的一个元素（资源或文件夹）。
 */
public interface ICatalogElement {

	String getId();

	String getName();

	String getAlias();

	String getDesc();

	/** 元素类型（CatalogElementType 的名字） */
	String getType();

	int getOrder();

	int getCustomOrder();

	boolean isFolder();

	boolean isHasChild();

	boolean isHiddenInBrowse();

	String getExtended();

	/** 引用节点所指向的真实节点的 id，普通节点为自身 id */
	String getRealNodeId();
}
