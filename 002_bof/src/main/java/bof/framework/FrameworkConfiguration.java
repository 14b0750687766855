/*
 * Holds the parsed configuration document given to the Framework constructor.
 */
package bof.framework;

import org.w3c.dom.Document;

/**
 * The framework document (bof-config.xml).
 */
public class FrameworkConfiguration {
	private final Document document;

	public FrameworkConfiguration(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
