/*
 * Immutable value holder: all three fields are final and set only by the constructor, which stores
 * them as given and does not check the type against the listed names.
 */
package com.galtanor.client.expression;

/**
 * 表达式分解出的一个节点：类型（TEXT、FIELD、PARAM、SUBQUERY、RAWSQLQUERY、USERPROPERTY、FILTER、FUNCTION）、
 * 引用的ID（文本和函数节点没有）和名称（文本节点为原文，函数节点为函数名）。
 */
public class NodeData {
	private final String type;
	private final String id;
	private final String name;

	public NodeData(String type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
