/*
 * Exporter contract: accept picks the elements it handles, and export writes an accepted element
 * as SAX events to the handler.
 */
package bof.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * 把所接受的目录元素导出为XML（SAX事件）。
 */
public interface IExporter {

	boolean accept(ICatalogElement element);

	void export(ICatalogElement element, TransformerHandler handler) throws SAXException;
}
