/*
 * Registers reference resolvers, switches result indexing on or off and finds elements that
 * reference a resource.
 */
package bof.metadata;

import java.util.List;

import bof.index.IDocument;
import bof.metadata.assist.CategoryResource;

/**
 * 元数据模块：由登记的引用求出目录元素之间的引用关系。
 */
public interface IMetadataModule {

	void registerReference(IReference reference);

	/** true：不保留索引，每次查询都重新求引用 */
	void setDisableIndex(boolean disableIndex);

	/** 给定类型中引用了（或受影响于）该资源的元素 */
	List<IDocument> searchByReferenced(CategoryResource resource, List<String> typeFilters);
}
