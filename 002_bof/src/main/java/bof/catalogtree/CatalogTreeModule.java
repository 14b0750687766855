/*
 * Singleton that manages the catalog tree, stored as ResourceTreeNode rows through
 * ResourceTreeNodeDAO. It builds the root folders on first startup, answers tree queries, and
 * checks access by walking up from a node to the nearest one with grants. Other modules register
 * per-type DAOs, importers, exporters, duplicators and folder or hidden types into its
 * collections. Export, import, duplicate and delete then use the first registered handler that
 * accepts an element. Its collaborator modules are injected through setters and must be set before
 * activate, afterStartup and access checks run.
 */
package bof.catalogtree;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import bof.BOFException;
import bof.composite.ICompositeModule;
import bof.framework.IFrameworkListener;
import bof.framework.IModule;
import bof.index.IDocument;
import bof.metadata.IMetadataModule;
import bof.metadata.assist.CategoryResource;
import bof.repository.IDAOModule;
import bof.repository.IResource;
import bof.state.IStateModule;
import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

/**
 * 目录树模块：节点保存在资源库中（ResourceTreeNode），权限按用户、角色、部门分配在节点上，没有分配权限的
 * 节点沿用父节点的权限。登记各类型的DAO、导入导出器和复制器，并以服务的形式提供导出、导入和复制。
 */
public class CatalogTreeModule implements ICatalogTreeModule, IModule, IFrameworkListener {

	private static final Logger log = Logger.getLogger(CatalogTreeModule.class);

	/**
	 * XML vocabulary of a node's permission string: a permissions root holding grant elements with
	 * principal and purview attributes. They are package-private so Exporter writes the same
	 * names.
	 */
	static final String PERMISSIONS = "permissions";

	static final String GRANT = "grant";

	static final String PRINCIPAL = "principal";

	static final String PURVIEW = "purview";

	/** 首次启动时建立的根文件夹：id（即类型）、别名、父节点 */
	private static final String[][] ROOT_FOLDERS = {
			{ "DEFAULT_TREENODE", "公共资源", null },
			{ "SELF_TREENODE", "个人资源", null },
			{ "DATASOURCES", "数据源", null },
			{ "BUSINESS_THEMES", "业务主题", null },
			{ "PARAMS", "参数", null },
			{ "FUNCTIONS", "函数", null },
			{ "DB_FUNCTIONS", "数据库函数", null },
			{ "USER_PROPERTIES", "用户属性", null },
			{ "MACROS", "宏", null },
			{ "JUMPRULES", "跳转规则", null },
			{ "TRANSFORMRULES", "转换规则", null },
			{ "PORTAL_PAGE", "门户", null },
			{ "SYSTEM_TREENODE", "系统管理", null },
			{ "SECURITY_MANAGER", "安全管理", "SYSTEM_TREENODE" },
			{ "ADVANCED_SECURITY", "高级安全", "SYSTEM_TREENODE" },
			{ "DATAFORMATS", "数据格式", "SYSTEM_TREENODE" },
			{ "OPTIONS", "系统选项", "SYSTEM_TREENODE" },
			{ "MAPAREA_MANAGE", "地图区域", "SYSTEM_TREENODE" },
			{ "TASKS", "任务", "SYSTEM_TREENODE" },
			{ "SCHEDULES", "计划", "SYSTEM_TREENODE" } };

	/**
	 * Created eagerly; the setters below inject the collaborator modules into this one instance.
	 */
	private static final CatalogTreeModule instance = new CatalogTreeModule();

	private IDAOModule daoModule;

	private IStateModule stateModule;

	private IUserManagerModule userManagerModule;

	private ICompositeModule compositeModule;

	private IMetadataModule metadataModule;

	/**
	 * One DAO per element type; registering a type again replaces the earlier DAO.
	 */
	private final Map<String, IResourceDAO<?>> daos = new HashMap<String, IResourceDAO<?>>();

	/**
	 * Importers and exporters are searched in registration order and the first that accepts wins,
	 * so an earlier broad handler hides a later specific one.
	 */
	private final List<Importer> importers = new ArrayList<Importer>();

	private final List<IExporter> exporters = new ArrayList<IExporter>();

	/**
	 * Searched the same way, first accepting one wins, by duplicate.
	 */
	private final List<Duplicator> duplicators = new ArrayList<Duplicator>();

	/**
	 * Types for which CatalogElement reports hiddenInBrowse.
	 */
	private final Set<String> nonChildElementTypes = new HashSet<String>();

	/**
	 * Types for which CatalogElement reports folder.
	 */
	private final Set<String> folderTypes = new HashSet<String>();

	protected CatalogTreeModule() {
	}

	public static CatalogTreeModule getInstance() {
		return instance;
	}

	/**
	 * Registers the node class with the DAO module, so daoModule must already be injected.
	 */
	public void activate() {
		daoModule.addPOJOClass(ResourceTreeNode.class);
	}

	/**
	 * 首次启动（还没有根节点）时写入根文件夹
	 */
	public void afterStartup() {
		ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();
		try {
			// Runs only when there are no root nodes. The table lists SYSTEM_TREENODE before its
			// children, so each parent exists by the time a child names it.
			if (dao.getChildren(null).isEmpty()) {
				for (String[] folder : ROOT_FOLDERS) {
					// Id, name and type are all folder[0], alias and desc are the label, and order
					// is 0. For example, SECURITY_MANAGER gets alias 安全管理 under SYSTEM_TREENODE.
					createCatalogElement(folder[2], folder[0], folder[0], folder[1], folder[1], 0, folder[0]);
				}
				log.info("catalog root folders created");
			}
			// The commit runs on both branches; any runtime failure rolls back and is rethrown so
			// startup sees it.
			daoModule.doCommit();
		} catch (RuntimeException e) {
			daoModule.doRollback();
			throw e;
		}
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	public ICompositeModule getCompositeModule() {
		return compositeModule;
	}

	public void setCompositeModule(ICompositeModule compositeModule) {
		this.compositeModule = compositeModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	public void registerDAO(String elementType, IResourceDAO<?> dao) {
		daos.put(elementType, dao);
	}

	IResourceDAO<?> getDAO(String elementType) {
		return daos.get(elementType);
	}

	/**
	 * Registers an importer and an exporter together; the one-argument form below adds an
	 * export-only handler.
	 */
	public void registerExporter(Importer importer, Exporter exporter) {
		importers.add(importer);
		exporters.add(exporter);
	}

	public void registerExporter(IExporter exporter) {
		exporters.add(exporter);
	}

	public void registerNonChildElementType(String elementType) {
		nonChildElementTypes.add(elementType);
	}

	boolean isNonChildElementType(String elementType) {
		return nonChildElementTypes.contains(elementType);
	}

	public void registerFolderType(String elementType) {
		folderTypes.add(elementType);
	}

	boolean isFolderType(String elementType) {
		return folderTypes.contains(elementType);
	}

	public void registerDuplicator(Duplicator duplicator) {
		duplicators.add(duplicator);
	}

	private CatalogElement toElement(ResourceTreeNode node) {
		return node == null ? null : new CatalogElement(node);
	}

	private List<CatalogElement> toElements(List<ResourceTreeNode> nodes) {
		List<CatalogElement> result = new ArrayList<CatalogElement>(nodes.size());
		for (ResourceTreeNode node : nodes) {
			result.add(new CatalogElement(node));
		}
		return result;
	}

	/**
	 * Unlike getCatalogElementById, which returns null, a missing id here throws
	 * CATALOG_ELEMENT_NOT_EXIST with the id as detail; the mutators below rely on this.
	 */
	private ResourceTreeNode loadNode(String id) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		if (node == null) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_EXIST).setDetail(id);
		}
		return node;
	}

	public CatalogElement getCatalogElementById(String id) {
		return toElement(ResourceTreeNodeDAO.getInstance().load(id));
	}

	public CatalogElement getResourceNodeById(String id) {
		return getCatalogElementById(id);
	}

	/**
	 * Null when id does not exist; otherwise looks up the parent id stored on the node.
	 */
	public CatalogElement getParentCatalogElement(String id) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		return node == null ? null : getCatalogElementById(node.getParentId());
	}

	public List<CatalogElement> getChildElements(String parentId) {
		return toElements(ResourceTreeNodeDAO.getInstance().getChildren(parentId));
	}

	public List<CatalogElement> getChildElementsWithPurviewType(String parentId, String purviewType) {
		// valueOf throws IllegalArgumentException for a name that is not a PurviewType constant.
		PurviewType type = PurviewType.valueOf(purviewType);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (CatalogElement element : getChildElements(parentId)) {
			// Each child walks its own way up the tree, so grants from ancestors are evaluated per
			// child.
			if (isAccessible(element.getId(), type)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Linear scan of the children; if names repeat, the first with an equal name wins.
	 */
	public ICatalogElement getChildElementByName(String parentId, String name) {
		for (CatalogElement element : getChildElements(parentId)) {
			if (StringUtil.equals(element.getName(), name)) {
				return element;
			}
		}
		return null;
	}

	public ICatalogElement getChildElementByType(String parentId, String type) {
		for (CatalogElement element : getChildElements(parentId)) {
			if (StringUtil.equals(element.getType(), type)) {
				return element;
			}
		}
		return null;
	}

	public List<CatalogElement> getRootElements() {
		// Root nodes are those whose parent id is null.
		return getChildElements(null);
	}

	/**
	 * 各级节点的别名（没有别名时用名字）以“/”连接
	 */
	public String getCatalogElementFullPath(String id) {
		StringBuilder path = new StringBuilder();
		ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();
		// Walks from the node up to the root, prepending each label; a slash goes in front only of
		// nodes that have a parent. Example: a root with alias a, a child b, and a leaf with name
		// c and no alias give a/b/c. An unknown id gives an empty string.
		for (ResourceTreeNode node = dao.load(id); node != null; node = dao.load(node.getParentId())) {
			path.insert(0, StringUtil.isNullOrEmpty(node.getAlias()) ? node.getName() : node.getAlias());
			if (node.getParentId() != null) {
				path.insert(0, "/");
			}
		}
		return path.toString();
	}

	/**
	 * 从元素向上找到第一个分配了权限的节点，当前用户、其角色或部门在那里得到的权限不低于所需即可；
	 * 一路都没有分配权限、元素不存在、没有当前用户或当前用户是管理员时可以访问。
	 */
	public boolean isAccessible(String id, PurviewType type) {
		// Without a state module there is no current user, and like a missing user or an admin
		// this grants access at once.
		IUser user = stateModule == null ? null : stateModule.getCurrentUser();
		if (user == null || userManagerModule.isAdmin(user.getId())) {
			return true;
		}
		ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();
		// Walks up from the node, and the first node carrying any grant decides alone; ancestors
		// above it are never read. A node that does not exist ends the walk, and reaching the top
		// without grants allows access.
		for (ResourceTreeNode node = dao.load(id); node != null; node = dao.load(node.getParentId())) {
			List<Element> grants = getGrants(node.getPermission());
			if (!grants.isEmpty()) {
				// Built only once a node with grants is found, since the method returns at that
				// node.
				Set<String> principals = getPrincipals(user);
				for (Element grant : grants) {
					// A grant matches on any of the user's ids. Its purview counts when its
					// PurviewType ordinal is at or after the requested one, so a grant of a
					// later-declared purview satisfies a request for an earlier one.
					if (principals.contains(grant.getAttribute(PRINCIPAL))
							&& PurviewType.valueOf(grant.getAttribute(PURVIEW)).ordinal() >= type.ordinal()) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * User, role and department ids go into one set, so a grant's principal is matched without
	 * telling which kind it names.
	 */
	private Set<String> getPrincipals(IUser user) {
		Set<String> principals = new HashSet<String>();
		principals.add(user.getId());
		for (IRole role : userManagerModule.getAllRolesOfUser(user.getId())) {
			principals.add(role.getId());
		}
		for (IGroup group : userManagerModule.getAllDepartmentsOfUser(user.getId())) {
			principals.add(group.getId());
		}
		return principals;
	}

	public boolean isCatalogElementAccessible(String id, String purviewType) {
		return isAccessible(id, PurviewType.valueOf(purviewType));
	}

	/**
	 * Throws NO_PERMISSION with the id; since isAccessible allows unknown ids, this never reports
	 * a node as missing.
	 */
	public void assertAccessible(String id, PurviewType type) {
		if (!isAccessible(id, type)) {
			throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(id);
		}
	}

	public void initDescendants(String id) {
		for (CatalogElement child : getChildElements(id)) {
			initDescendants(child.getId());
		}
	}

	/**
	 * Only saves through the DAO and leaves committing to the caller, as afterStartup does.
	 * Permission, status and extended are not set here.
	 */
	public ICatalogElement createCatalogElement(String parentId, String id, String name, String alias,
			String desc, int order, String type) {
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId(id);
		node.setParentId(parentId);
		node.setName(name);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setOrder(order);
		node.setType(type);
		node.setCreatedDate(new Date());
		// Created and last-modified dates share the same instant.
		node.setLastModifiedDate(node.getCreatedDate());
		ResourceTreeNodeDAO.getInstance().save(node);
		return new CatalogElement(node);
	}

	public ICatalogElement createFolder(String parentId, String name, String alias, String desc,
			String type, boolean uniqueName) {
		// The uniqueness check compares names among siblings only; aliases may repeat.
		if (uniqueName && getChildElementByName(parentId, name) != null) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_EXIST).setDetail(name);
		}
		return createCatalogElement(parentId, UUIDGenerator.generate(), name, alias, desc, 0, type);
	}

	public ICatalogElement createResourceNode(String parentId, IResource resource, String type) {
		return createResourceNode(parentId, resource, type, 0);
	}

	/**
	 * The node takes the resource's id, which is how deleteCatalogElementWithoutCheck and
	 * Duplicator later load the resource with the node id.
	 */
	public ICatalogElement createResourceNode(String parentId, IResource resource, String type, int order) {
		return createCatalogElement(parentId, resource.getId(), resource.getName(), resource.getAlias(),
				resource.getDesc(), order, type);
	}

	public ICatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement,
			String newId, String name, String alias, String desc) {
		// Order and type come from the source node; extended data, status and permission XML are
		// then set on the copy's node object, so its own grants equal the source's.
		ResourceTreeNode src = loadNode(srcElement.getId());
		CatalogElement copy = (CatalogElement) createCatalogElement(toElement.getId(), newId, name, alias,
				desc, src.getOrder(), src.getType());
		copy.getNode().setExtended(src.getExtended());
		copy.getNode().setStatus(src.getStatus());
		copy.getNode().setPermission(src.getPermission());
		return copy;
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		ResourceTreeNode node = loadNode(id);
		node.setAlias(alias);
		node.setDesc(desc);
		// Only this update stamps the last-modified date; the image, type and status setters below
		// leave it as it is.
		node.setLastModifiedDate(new Date());
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	/** 图片保存在节点的扩展信息中 */
	public void updateCatalogElementImage(String id, String image) {
		ResourceTreeNode node = loadNode(id);
		node.setExtended(image);
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	public void changeCatalogElementType(String id, String type) {
		ResourceTreeNode node = loadNode(id);
		node.setType(type);
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	public void assertDeletable(String id) {
		ResourceTreeNode node = loadNode(id);
		// Asks the metadata module for documents that reference this node, over every type the
		// node DAO reports.
		List<IDocument> docs = metadataModule.searchByReferenced(new CategoryResource(id, node.getName(),
				node.getAlias(), node.getDesc(), node.getType()), ResourceTreeNodeDAO.getInstance().findTypes());
		StringBuilder paths = new StringBuilder();
		for (IDocument doc : docs) {
			// References from the node itself or its subtree are skipped, since they go away with
			// it. Every other one is listed by full path, joined with a comma and space, e.g. a/x,
			// b/y.
			if (!isSelfOrDescendant(doc.getId(), id)) {
				paths.append(paths.length() == 0 ? "" : ", ").append(getCatalogElementFullPath(doc.getId()));
			}
		}
		if (paths.length() > 0) {
			throw new BOFException(CatalogTreeErrorCode.ELEMENT_REFERENCED).setDetail(paths.toString());
		}
	}

	private boolean isSelfOrDescendant(String nodeId, String ancestorId) {
		ResourceTreeNodeDAO dao = ResourceTreeNodeDAO.getInstance();
		// Also true when nodeId equals ancestorId; an unknown nodeId gives false.
		for (ResourceTreeNode node = dao.load(nodeId); node != null; node = dao.load(node.getParentId())) {
			if (node.getId().equals(ancestorId)) {
				return true;
			}
		}
		return false;
	}

	public void deleteCatalogElement(String id) {
		// Write permission and reference checks both run before anything is removed; the unchecked
		// variant skips them, also for every descendant.
		assertAccessible(id, PurviewType.WRITE);
		assertDeletable(id);
		deleteCatalogElementWithoutCheck(id);
	}

	/**
	 * 先删子孙，再删经由该类型的DAO找到的资源，最后删节点
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deleteCatalogElementWithoutCheck(String id) {
		ResourceTreeNode node = loadNode(id);
		// Children go first, depth-first, so no node is deleted while it still has children.
		for (ResourceTreeNode child : ResourceTreeNodeDAO.getInstance().getChildren(id)) {
			deleteCatalogElementWithoutCheck(child.getId());
		}
		// The resource is loaded by the node id through the DAO registered for the node's type;
		// for types without a DAO, only the node is deleted.
		IResourceDAO dao = daos.get(node.getType());
		if (dao != null) {
			Object resource = dao.load(id);
			if (resource != null) {
				dao.delete(resource);
			}
		}
		ResourceTreeNodeDAO.getInstance().delete(node);
	}

	public ResourceStatus getResourceTreeNodeStatus(String id) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
		// A missing node or a null status gives ResourceStatus.NULL; a stored name that is not a
		// constant makes valueOf throw.
		return node == null || node.getStatus() == null ? ResourceStatus.NULL : ResourceStatus.valueOf(node.getStatus());
	}

	public void updateResourceTreeNodeStatus(String id, ResourceStatus status) {
		ResourceTreeNode node = loadNode(id);
		// Stored by constant name, the form getResourceTreeNodeStatus reads back.
		node.setStatus(status.name());
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	/**
	 * 导出目录元素（需要读权限），由接受它的导出器写出；返回XML文本，根元素为 catalog
	 */
	public String exportCatalogElements(String[] ids) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerHandler handler = XmlUtility.newTransformerHandler(out, "UTF-8");
		try {
			handler.startDocument();
			handler.startElement("", "", "catalog", new AttributesImpl());
			// Each id is checked for read access and existence before its exporter writes. A
			// failure throws out of the method, so no partial text is returned.
			for (String id : ids) {
				assertAccessible(id, PurviewType.READ);
				CatalogElement element = getCatalogElementById(id);
				if (element == null) {
					throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_EXIST).setDetail(id);
				}
				getExporter(element).export(element, handler);
			}
			handler.endElement("", "", "catalog");
			handler.endDocument();
			// Decoded with the same UTF-8 encoding given to the handler.
			return out.toString("UTF-8");
		} catch (SAXException e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e);
		} catch (UnsupportedEncodingException e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e);
		}
	}

	private IExporter getExporter(ICatalogElement element) {
		for (IExporter exporter : exporters) {
			if (exporter.accept(element)) {
				return exporter;
			}
		}
		throw new BOFException(CatalogTreeErrorCode.ELEMENT_TYPE_NOT_SUPPORTED).setDetail(element.getType());
	}

	/**
	 * 导入 exportCatalogElements 写出的XML：根元素下每个元素交给接受其标签的导入器，放到 parentId
	 * 下（需要写权限；已存在的元素就地更新）。返回导入的元素 id。
	 */
	public List<String> importCatalogElements(String parentId, String xml) {
		// A null parent means the root, which gets no permission check.
		if (parentId != null) {
			assertAccessible(parentId, PurviewType.WRITE);
		}
		Document doc = XmlUtility.parse(xml);
		List<String> ids = new ArrayList<String>();
		for (Element element : XmlUtility.getChildElements(doc.getDocumentElement())) {
			// Each child of the document root goes to the first importer that accepts its tag
			// name; ids come back in document order.
			ids.add(getImporter(element.getTagName()).importElement(parentId, element));
		}
		return ids;
	}

	private Importer getImporter(String elementType) {
		for (Importer importer : importers) {
			if (importer.accept(elementType)) {
				return importer;
			}
		}
		throw new BOFException(CatalogTreeErrorCode.ELEMENT_TYPE_NOT_SUPPORTED).setDetail(elementType);
	}

	/**
	 * 把 srcId 复制到文件夹 toId 下（需要源的读权限和目标的写权限），返回新元素的 id
	 */
	public String duplicate(String toId, String srcId, String name, String alias, String desc) {
		// Permissions are checked before existence. Because isAccessible passes unknown ids, a
		// missing element surfaces below as CATALOG_ELEMENT_NOT_EXIST, naming toId when the target
		// is missing.
		assertAccessible(srcId, PurviewType.READ);
		assertAccessible(toId, PurviewType.WRITE);
		CatalogElement to = getCatalogElementById(toId);
		CatalogElement src = getCatalogElementById(srcId);
		if (to == null || src == null) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_EXIST).setDetail(to == null ? toId : srcId);
		}
		// The first duplicator whose accept takes the source does the copy.
		for (Duplicator duplicator : duplicators) {
			if (duplicator.accept(src)) {
				return duplicator.duplicate(to, src, name, alias, desc);
			}
		}
		throw new BOFException(CatalogTreeErrorCode.ELEMENT_TYPE_NOT_SUPPORTED).setDetail(src.getType());
	}

	/** 节点权限XML中的 grant 元素 */
	static List<Element> getGrants(String permissionXml) {
		List<Element> grants = new ArrayList<Element>();
		// Null or empty XML gives an empty list, which isAccessible reads as no grants on this
		// node. Only direct children named grant count, and the root's name is not checked.
		if (!StringUtil.isNullOrEmpty(permissionXml)) {
			Element root = XmlUtility.parse(permissionXml).getDocumentElement();
			for (Element child : XmlUtility.getChildElements(root)) {
				if (GRANT.equals(child.getTagName())) {
					grants.add(child);
				}
			}
		}
		return grants;
	}

	/** 由导入的 permissions 元素得到保存在节点上的权限XML（没有 grant 时为 null） */
	static String toPermissionXml(Element permissions) {
		// Copies only principal and purview of each grant child, dropping other children and
		// attributes. Example: a permissions element with one grant and one other child yields XML
		// with that single grant. With no grant the result is null, so the node carries no grants
		// of its own.
		Document doc = XmlUtility.newDocument();
		Element root = doc.createElement(PERMISSIONS);
		doc.appendChild(root);
		boolean any = false;
		for (Element child : XmlUtility.getChildElements(permissions)) {
			if (GRANT.equals(child.getTagName())) {
				Element grant = doc.createElement(GRANT);
				grant.setAttribute(PRINCIPAL, child.getAttribute(PRINCIPAL));
				grant.setAttribute(PURVIEW, child.getAttribute(PURVIEW));
				root.appendChild(grant);
				any = true;
			}
		}
		return any ? XmlUtility.save(doc) : null;
	}
}
