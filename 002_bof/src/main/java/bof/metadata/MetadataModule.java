/*
 * Finds which elements of given types reference a resource. For each type it picks the first
 * registered IReference that accepts the type and walks every node of that type. For each node it
 * reuses or computes a Document holding the node's referenced and affected ids. As an object pool
 * listener, it drops the cached entry of any resource that is updated or deleted.
 */
package bof.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import bof.catalogtree.CatalogElement;
import bof.catalogtree.ResourceTreeNode;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.framework.IModule;
import bof.index.IDocument;
import bof.metadata.assist.CategoryResource;
import bof.metadata.assist.RefResource;
import bof.repository.IDAOModule;
import bof.repository.IObjectPoolChangeListener;
import bof.repository.IResource;

/**
 * 元数据模块：按需用登记的引用求出元素的引用关系。索引开启时求得的结果保存在内存中，元素被修改或删除时
 * 作废；索引关闭时每次查询都重新求。
 */
public class MetadataModule implements IMetadataModule, IModule, IObjectPoolChangeListener {

	private static final Logger log = Logger.getLogger(MetadataModule.class);

	private IDAOModule daoModule;

	/**
	 * Copy-on-write, so references can be registered while searches iterate; earlier registrations
	 * win in getReference.
	 */
	private final List<IReference> references = new CopyOnWriteArrayList<IReference>();

	/**
	 * Keyed by node id. Only non-null results are stored, so failed or rejected nodes are
	 * recomputed on every search.
	 */
	private final Map<String, Document> index = new ConcurrentHashMap<String, Document>();

	private volatile boolean disableIndex;

	private static class Document implements IDocument {
		private final String id;

		private final RefResource resource;

		Document(String id, RefResource resource) {
			this.id = id;
			this.resource = resource;
		}

		public String getId() {
			return id;
		}

		boolean references(String resourceId) {
			return resource != null && (resource.getRefIds().contains(resourceId)
					|| resource.getAffectedIds().contains(resourceId));
		}
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void activate() {
		daoModule.registerObjectPoolChangeListener(this);
	}

	public void registerReference(IReference reference) {
		references.add(reference);
	}

	public void setDisableIndex(boolean disableIndex) {
		this.disableIndex = disableIndex;
		if (disableIndex) {
			// Switching the index off drops every entry, and switching it back on starts from an
			// empty index.
			index.clear();
		}
	}

	public List<IDocument> searchByReferenced(CategoryResource resource, List<String> typeFilters) {
		// Every reference's cache is reset, not only those used by the requested types.
		for (IReference reference : references) {
			reference.resetObjectCache();
		}
		List<IDocument> result = new ArrayList<IDocument>();
		for (String type : typeFilters) {
			IReference reference = getReference(type);
			if (reference == null) {
				continue;
			}
			for (ResourceTreeNode node : ResourceTreeNodeDAO.getInstance().findByType(type)) {
				// With the index off, each node is recomputed and nothing is stored.
				Document doc = disableIndex ? null : index.get(node.getId());
				if (doc == null) {
					doc = new Document(node.getId(), getResource(reference, node));
					if (!disableIndex && doc.resource != null) {
						index.put(doc.getId(), doc);
					}
				}
				// Example: a node whose RefResource has refIds [a] and affectedIds [b] is returned
				// when searching for a or for b.
				if (doc.references(resource.getId())) {
					result.add(doc);
				}
			}
		}
		return result;
	}

	private IReference getReference(String type) {
		for (IReference reference : references) {
			// First match wins, so a type accepted by two references always uses the one
			// registered first.
			if (reference.accept(type)) {
				return reference;
			}
		}
		return null;
	}

	private RefResource getResource(IReference reference, ResourceTreeNode node) {
		try {
			return reference.getResource(new CatalogElement(node));
		} catch (RuntimeException e) {
			log.warn("reference of " + node.getId() + ": " + e.getMessage(), e);
			return null;
		}
	}

	public void update(Object object) {
		if (object instanceof IResource) {
			// Removes the entry stored under the resource's id so the next search recomputes it;
			// objects that are not resources are ignored.
			index.remove(((IResource) object).getId());
		}
	}

	public void delete(Object object) {
		// A deletion removes the cached entry the same way an update does.
		update(object);
	}
}
