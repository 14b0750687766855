/*
 * Loads, saves and deletes resources of one type; load takes an id.
 */
package bof.catalogtree;

/**
 * 目录元素所对应资源的DAO，按元素类型登记到目录树模块（registerDAO）。
 */
public interface IResourceDAO<T> {

	/** 不存在时返回 null */
	T load(String id);

	void save(T resource);

	void delete(T resource);
}
