/*
 * Base for report parts that keep their state in one DOM element, edited in place.
 */
package com.galtanor.report;

import org.w3c.dom.Element;

/**
 * 以一个XML节点保存内容的报表对象
 */
public class XmlObject {
	protected Element elem;

	public XmlObject(Element elem) {
		this.elem = elem;
	}
}
