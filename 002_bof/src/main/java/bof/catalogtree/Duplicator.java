/*
 * Base for type-specific copiers registered through CatalogTreeModule.registerDuplicator; the
 * module offers the source to each accept in order and calls duplicate on the first that takes it.
 * Subclasses can delegate to duplicateSimpleResource. That method copies the resource bean by
 * reflection through cloneProperties and saves it via the DAO registered for the source type. It
 * then creates the matching catalog node under the target.
 */
package bof.catalogtree;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bof.BOFException;
import bof.util.CommonErrorCode;

/**
 * 复制器的基类：复制所接受的目录元素及其资源。
 */
public abstract class Duplicator {

	/**
	 * The node copy goes through this module, while the DAO lookup in duplicateSimpleResource uses
	 * the CatalogTreeModule singleton.
	 */
	protected ICatalogTreeModule catalogTreeModule;

	public Duplicator(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement srcElement);

	/** 把 srcElement 复制到 toElement 下，返回新元素的 id */
	public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name,
			String alias, String desc);

	/**
	 * 经由登记给源元素类型的DAO载入资源，复制属性后以新 id 保存，再复制目录节点
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement,
			String newId, String name, String alias, String desc) {
		IResourceDAO dao = CatalogTreeModule.getInstance().getDAO(srcElement.getType());
		// A type without a registered DAO and a resource missing from it both end as
		// CATALOG_ELEMENT_NOT_EXIST with the source id.
		Object resource = dao == null ? null : dao.load(srcElement.getId());
		if (resource == null) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_EXIST).setDetail(srcElement.getId());
		}
		// The copy is saved before the catalog node is made, and both use newId, matching the
		// shared id that createResourceNode sets up.
		dao.save(cloneProperties(resource, newId, name, alias, desc));
		catalogTreeModule.duplicateCatalogElement(toElement, srcElement, newId, name, alias, desc);
		return newId;
	}

	/**
	 * 浅复制一个bean（集合属性复制为新集合），再设置 id、name、alias、desc
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object cloneProperties(Object bean, String newId, String name, String alias, String desc) {
		try {
			// Needs an accessible no-argument constructor; any reflection failure becomes a
			// BOFException with CommonErrorCode.UNKOWN_ERROR.
			Object copy = bean.getClass().newInstance();
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				// Properties without both getter and setter are skipped; Object's own properties
				// are excluded by the stop class.
				if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
					continue;
				}
				Object value = pd.getReadMethod().invoke(bean);
				// Lists, sets and maps get new containers, so adding to the copy's collection
				// leaves the source's alone; the elements themselves are shared.
				if (value instanceof List) {
					value = new ArrayList((Collection) value);
				} else if (value instanceof Set) {
					value = new LinkedHashSet((Collection) value);
				} else if (value instanceof Map) {
					value = new LinkedHashMap((Map) value);
				}
				// These four properties are overwritten whatever the source held, e.g. id becomes
				// newId.
				if ("id".equals(pd.getName())) {
					value = newId;
				} else if ("name".equals(pd.getName())) {
					value = name;
				} else if ("alias".equals(pd.getName())) {
					value = alias;
				} else if ("desc".equals(pd.getName())) {
					value = desc;
				}
				pd.getWriteMethod().invoke(copy, value);
			}
			return copy;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
