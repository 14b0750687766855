/*
 * Base for condition wrappers: setters call modify first, which forwards to the Modifier only when
 * one has been set.
 */
package com.galtanor.report;

import org.w3c.dom.Element;

public class Conditionable extends XmlObject {
	protected Modifier modifier;

	public Conditionable(Element elem) {
		super(elem);
	}

	public void setModifier(Modifier modifier) {
		this.modifier = modifier;
	}

	public void modify() {
		if (modifier != null) {
			modifier.modify();
		}
	}
}
