/*
 * Lists the macro modules and guides under a resource and writes each one as SAX events to a
 * handler. Also lists resource packs by resource type. The write methods expect items returned by
 * the matching list method.
 */
package bof.macro;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * 宏服务：资源的宏模块、宏向导和资源包。
 */
public interface IMacroService {

	List<? extends IMacroModule> getMacroModulesByResId(String resId);

	void createMacroModuleElement(IMacroModule module, TransformerHandler handler) throws SAXException;

	List<? extends IMacroGuide> getMacroGuidesByResId(String resId);

	void createMacroGuideElement(IMacroGuide guide, TransformerHandler handler) throws SAXException;

	List<? extends IResourcePack> getResourcePacksByType(String type);
}
