/*
 * Base for exporters registered with CatalogTreeModule: the module asks accept and calls export
 * with a SAX handler already inside the catalog root element. Subclasses use buildAttributes for
 * the element's catalog attributes and exportPermission for its grants. They write the resource
 * content themselves. On import, CatalogTreeModule.toPermissionXml reads back the permissions
 * element written here.
 */
package bof.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.XmlUtility;

/**
 * 导出器的基类：元素的目录属性和权限由这里写出，资源内容由子类写出。
 */
public abstract class Exporter implements IExporter {

	protected IUserManagerModule userManagerModule;

	protected ICatalogTreeModule catalogTreeModule;

	public Exporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		this.userManagerModule = userManagerModule;
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * 目录属性：id、name、alias、desc、order、extended
	 */
	protected AttributesImpl buildAttributes(ICatalogElement element) {
		// alias and desc are written as empty strings when null, so those attributes are always
		// present. order is a decimal string, e.g. 3 becomes 3, and extended is left out when
		// null.
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", element.getId());
		XmlUtility.addAttribute(attrs, "name", element.getName());
		XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(element.getAlias()));
		XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(element.getDesc()));
		XmlUtility.addAttribute(attrs, "order", Integer.toString(element.getOrder()));
		if (element.getExtended() != null) {
			XmlUtility.addAttribute(attrs, "extended", element.getExtended());
		}
		return attrs;
	}

	/**
	 * 写出节点上分配的权限：&lt;permissions&gt;&lt;grant principal purview/&gt;...&lt;/permissions&gt;
	 */
	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		// The permissions element is always written, and is empty when the node is missing or has
		// no grants.
		handler.startElement("", "", CatalogTreeModule.PERMISSIONS, new AttributesImpl());
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(element.getId());
		if (node != null) {
			// Only grants on this node itself are written, not those from ancestors; principal and
			// purview are copied as stored.
			for (Element grant : CatalogTreeModule.getGrants(node.getPermission())) {
				AttributesImpl attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, CatalogTreeModule.PRINCIPAL, grant.getAttribute(CatalogTreeModule.PRINCIPAL));
				XmlUtility.addAttribute(attrs, CatalogTreeModule.PURVIEW, grant.getAttribute(CatalogTreeModule.PURVIEW));
				handler.startElement("", "", CatalogTreeModule.GRANT, attrs);
				handler.endElement("", "", CatalogTreeModule.GRANT);
			}
		}
		handler.endElement("", "", CatalogTreeModule.PERMISSIONS);
	}

	/**
	 * Chooses the elements this exporter handles; CatalogTreeModule uses the first exporter that
	 * accepts.
	 */
	public abstract boolean accept(ICatalogElement element);

	/**
	 * Called while the handler is inside the catalog root, once for each exported id this exporter
	 * accepts.
	 */
	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;
}
