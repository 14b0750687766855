package com.galtanor.report;

import bof.util.UUIDGenerator;

import org.w3c.dom.Element;

/**
 * Encapsulate Chart configuration
 *
 */
public class Chart {

	/**
	 * The id is never read from or written to the XML, so every construction gets a new one.
	 */
	private String id;
	private ChartDefine define;
	private Element parent;

	/**
	 * Writes the definition under parent at once, so a new Chart is already present in the
	 * document.
	 */
	public Chart(Element parent, ChartDefine define) {
		super();
		this.id = UUIDGenerator.generate();
		this.define = define;
		this.parent = parent;
		define.saveToXml(parent);
	}

	/**
	 * Load Chart configuration from a <chart> element
	 * @param node
	 */
	public Chart(Element node) {
		super();
		this.parent = (Element)node.getParentNode();
		this.id = UUIDGenerator.generate();
		this.define = new ChartDefine(node);
	}

	/**
	 * Get Chart configuration
	 * @return
	 */
	public ChartDefine getDefine() {
		return define;
	}

	/**
	 * Set Chart configuration
	 * @param define
	 */
	public void setDefine(ChartDefine define) {
		// Removes the element the old definition last loaded or saved before the new one is
		// appended, so parent keeps a single chart element.
		this.parent.removeChild(this.define.toChartElement());
		this.define = define;
		this.define.saveToXml(parent);
	}

	/**
	 * Get Chart ID
	 * @return
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	Element getChartElement() {
		return define.toChartElement();
	}
}
