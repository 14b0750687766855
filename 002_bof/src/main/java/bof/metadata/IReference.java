/*
 * Resolver that claims element types through accept and reports the resources an accepted element
 * references.
 */
package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.metadata.assist.RefResource;

/**
 * 求出目录元素引用了哪些资源。
 */
public interface IReference {

	/** 一次扫描开始前清除缓存的对象 */
	void resetObjectCache();

	boolean accept(String type);

	/** 不接受的元素返回 null */
	RefResource getResource(ICatalogElement element);
}
