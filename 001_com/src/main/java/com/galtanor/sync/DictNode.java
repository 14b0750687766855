/*
 * Node of the dictionary tree whose name, alias and type are fixed at construction, while its
 * children list and string data map stay mutable.
 */
package com.galtanor.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.galtanor.util.CatalogElementType;

/**
 * 数据字典树的节点：名称、别名、资源类型、子节点，以及附加数据（parent_id、parent_related_id、field_data_type 等）。
 */
public class DictNode {
	private final String name;
	private final String alias;
	private final CatalogElementType nodeType;
	private final List<DictNode> childrenList = new ArrayList<DictNode>();
	private final Map<String, String> data = new HashMap<String, String>();

	public DictNode(String name, String alias, CatalogElementType nodeType) {
		this.name = name;
		this.alias = alias;
		this.nodeType = nodeType;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public CatalogElementType getNodeType() {
		return nodeType;
	}

	/**
	 * Returns the live list, not a copy; DictTree and DictTreeAnalyzer add nodes through it.
	 */
	public List<DictNode> getChildrenList() {
		return childrenList;
	}

	/**
	 * 名称为 name 的子节点，没有时返回null。
	 */
	DictNode getChild(String name) {
		// Linear scan in which the first child with that name wins; child names must be non-null
		// for equals to be called on them.
		for (DictNode child : childrenList) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public String getData(String key) {
		return data.get(key);
	}

	public void setData(String key, String value) {
		data.put(key, value);
	}
}
