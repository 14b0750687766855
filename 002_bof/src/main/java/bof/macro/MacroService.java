/*
 * Reads macros and resource packs directly from tree nodes through ResourceTreeNodeDAO and keeps
 * no state of its own. The module and guide lists filter a resource's children by type. Both are
 * written by one shared routine as an element carrying the node's id and names, with its extended
 * text as a CDATA body. Resource packs are found by scanning every pack node and parsing its JSON
 * on each call.
 */
package bof.macro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import net.sf.json.JSONObject;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import bof.catalogtree.ResourceTreeNode;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.util.StringUtil;
import bof.util.XmlUtility;

/**
 * 宏服务，数据取自目录树：资源下类型为 MACRO_MODULE 的子节点是宏模块，类型为 MACROIDE 的子节点是宏向导，
 * 两者的脚本在节点的扩展信息中；类型为 RESOURCE_PACK 的节点是资源包，扩展信息为 JSON
 * {"resType":资源类型, "match":{条件键:值}}，match 中的每个键都与上下文相等时匹配。
 */
public class MacroService implements IMacroService {

	private static final String MACRO_MODULE = "MACRO_MODULE";

	private static final String MACRO_GUIDE = "MACROIDE";

	private static final String RESOURCE_PACK = "RESOURCE_PACK";

	/**
	 * One wrapper serves both modules and guides; the create methods cast back to it, so they
	 * accept only objects this service returned.
	 */
	private static class MacroNode implements IMacroModule, IMacroGuide {
		private final ResourceTreeNode node;

		MacroNode(ResourceTreeNode node) {
			this.node = node;
		}

		public String getId() {
			return node.getId();
		}
	}

	private static class ResourcePack implements IResourcePack {
		private final String id;

		private final JSONObject match;

		ResourcePack(String id, JSONObject match) {
			this.id = id;
			this.match = match;
		}

		public String getId() {
			return id;
		}

		@SuppressWarnings("unchecked")
		public boolean matches(Map<String, String> context) {
			// Every key in match must equal the context value, so an empty match accepts any
			// context. Example: match {SIMPLEREPORTID:"r1"} accepts a context with SIMPLEREPORTID
			// "r1" and any other keys, but rejects one with "r2".
			for (Iterator<String> it = match.keys(); it.hasNext();) {
				String key = it.next();
				// getString turns the JSON value into text, so a JSON number 1 is compared as the
				// string "1".
				if (!StringUtil.equals(match.getString(key), context.get(key))) {
					return false;
				}
			}
			return true;
		}
	}

	private List<MacroNode> getChildren(String resId, String type) {
		List<MacroNode> result = new ArrayList<MacroNode>();
		// Children arrive ordered by order and then name, and the filtered list keeps that order.
		for (ResourceTreeNode node : ResourceTreeNodeDAO.getInstance().getChildren(resId)) {
			// Calling equals on the constant tolerates nodes whose type is null.
			if (type.equals(node.getType())) {
				result.add(new MacroNode(node));
			}
		}
		return result;
	}

	private void writeElement(String tag, ResourceTreeNode node, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", node.getId());
		XmlUtility.addAttribute(attrs, "name", node.getName());
		XmlUtility.addAttribute(attrs, "alias", node.getAlias());
		XmlUtility.addAttribute(attrs, "desc", node.getDesc());
		// The tag is the type constant, so exported element names equal the node types.
		handler.startElement("", "", tag, attrs);
		handler.startCDATA();
		// A null extended text is written as an empty CDATA section.
		char[] buff = StringUtil.nullToEmpty(node.getExtended()).toCharArray();
		handler.characters(buff, 0, buff.length);
		handler.endCDATA();
		handler.endElement("", "", tag);
	}

	public List<? extends IMacroModule> getMacroModulesByResId(String resId) {
		return getChildren(resId, MACRO_MODULE);
	}

	public void createMacroModuleElement(IMacroModule module, TransformerHandler handler) throws SAXException {
		writeElement(MACRO_MODULE, ((MacroNode) module).node, handler);
	}

	public List<? extends IMacroGuide> getMacroGuidesByResId(String resId) {
		return getChildren(resId, MACRO_GUIDE);
	}

	public void createMacroGuideElement(IMacroGuide guide, TransformerHandler handler) throws SAXException {
		writeElement(MACRO_GUIDE, ((MacroNode) guide).node, handler);
	}

	public List<? extends IResourcePack> getResourcePacksByType(String type) {
		List<ResourcePack> result = new ArrayList<ResourcePack>();
		for (ResourceTreeNode node : ResourceTreeNodeDAO.getInstance().findByType(RESOURCE_PACK)) {
			// Packs without extended text are skipped before parsing.
			if (StringUtil.isNullOrEmpty(node.getExtended())) {
				continue;
			}
			// Malformed JSON makes the constructor throw, which ends the whole listing.
			JSONObject json = new JSONObject(node.getExtended());
			// A pack without resType is not returned for any non-empty type.
			if (type.equals(json.optString("resType"))) {
				JSONObject match = json.optJSONObject("match");
				// A missing match object becomes an empty one, so that pack matches every context.
				result.add(new ResourcePack(node.getId(), match == null ? new JSONObject() : match));
			}
		}
		return result;
	}
}
