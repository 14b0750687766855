/*
 * Rebuilds repository entities and their catalog tree nodes from exported XML, where each
 * element's tag names its type. importElement dispatches on the tag. Most branches fill a new
 * entity from the element's attributes through apply and setProperty reflection, resolve
 * referenced entities by id through the Hibernate session, create the catalog node with
 * importNode, and merge the entity into that session. Nested children such as tables, fields,
 * procedures, business objects and filters are imported after their parent is merged, and they
 * receive the copy that merge returns so they reference the session-managed instance. Schema and
 * folder nodes are created on demand. All work goes through the session or connection of
 * GaltaNorModule's DAO module, and no commit is issued here.
 */
package bof.oltp;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.Importer;
import bof.catalogtree.ResourceTreeNode;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.config.SystemConfig;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.CalcField;
import com.galtanor.repository.DataFormat;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.ExcelTemplate;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.JavaQueryDefine;
import com.galtanor.repository.JavaQueryDefineField;
import com.galtanor.repository.JumpRule;
import com.galtanor.repository.MapArea;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.Report;
import com.galtanor.repository.RowPermission;
import com.galtanor.repository.TableLink;
import com.galtanor.repository.TableLinkView;
import com.galtanor.repository.TempTable;
import com.galtanor.repository.TransformRule;
import com.galtanor.repository.URLLink;
import com.galtanor.repository.UserProperty;
import com.galtanor.util.CatalogElementType;

/**
 * 读回 GaltaNorExporter 写出的XML（标签为元素类型），重建资源和它们的目录节点；同 id 的资源和节点已存在时
 * 被覆盖。
 */
public class GaltaNorImporter extends Importer {

	/**
	 * Child tags of a data source element that importDataSource imports as BasicTable through
	 * importTable.
	 */
	private static final Set<String> TABLE_TYPES = new HashSet<String>(Arrays.asList("BASETABLE", "BASEVIEW",
			"BASETABLE_REF", "BASEVIEW_REF"));

	/**
	 * Every tag in this set takes the same path, importBizView, with no per-kind branching.
	 */
	private static final Set<String> BIZ_VIEW_TYPES = new HashSet<String>(Arrays.asList("PROC_BUSINESS_VIEW",
			"TEXT_BUSINESS_VIEW", "RAWSQL_BUSINESS_VIEW", "BUSINESS_VIEW", "JAVA_BUSINESS_VIEW"));

	/** 除业务视图外可导入的类型 */
	private static final Set<String> OTHER_TYPES = new HashSet<String>(Arrays.asList("SIMPLE_REPORT",
			"BUSINESS_THEME", "PARAM", "CALC_FIELD", "FILTER", "DATASOURCE", "UNIONDATASOURCE", "JAVA_DATASOURCE",
			"JAVA_QUERY_DEFINE", "MACRO", "JUMPRULE", "USER_PROPERTY", "TRANSFORMRULE", "DATAFORMATS", "OPTIONS",
			"FILE_RESOURCE", "URL", "BI3OLAP_REPORT", "MAPAREA_MANAGE", "SECURITY_MANAGER"));

	public GaltaNorImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	@Override
	public boolean accept(String elementType) {
		// Tags handled only inside a parent, such as table, procedure or field tags, are not
		// accepted on their own; they are imported only through their enclosing data source, theme
		// or view.
		return BIZ_VIEW_TYPES.contains(elementType) || OTHER_TYPES.contains(elementType);
	}

	@Override
	public String importElement(String parentId, Element element) {
		// Returns the element's id attribute whichever branch runs, including when the tag matches
		// no branch and nothing is imported.
		String type = element.getTagName();
		if (BIZ_VIEW_TYPES.contains(type)) {
			importBizView(parentId, element);
		} else if ("SIMPLE_REPORT".equals(type)) {
			Report report = new Report();
			apply(report, element);
			// A report element is expected to carry a content child; its type attribute becomes
			// the report type and its text becomes the report body.
			Element content = XmlUtility.getChildElementByTagName(element, "content");
			report.setType(content.getAttribute("type"));
			report.setContent(XmlUtility.getTextContent(content));
			importNode(parentId, element);
			merge(report);
		} else if ("BUSINESS_THEME".equals(type)) {
			importBizTheme(parentId, element);
		} else if ("PARAM".equals(type)) {
			importParam(parentId, element);
		} else if ("CALC_FIELD".equals(type)) {
			importCalcField(parentId, element, null);
		} else if ("FILTER".equals(type)) {
			importFilter(parentId, element, null);
		} else if ("DATASOURCE".equals(type) || "UNIONDATASOURCE".equals(type)) {
			importDataSource(parentId, element);
		} else if ("JAVA_DATASOURCE".equals(type)) {
			// A Java data source gets only a catalog node here, with no entity of its own; each
			// child is imported as a Java query define under that node.
			ICatalogElement node = importNode(parentId, element);
			for (Element child : XmlUtility.getChildElements(element)) {
				importJavaQueryDefine(node.getId(), child);
			}
		} else if ("JAVA_QUERY_DEFINE".equals(type)) {
			importJavaQueryDefine(parentId, element);
		} else if ("MACRO".equals(type) || "JUMPRULE".equals(type)) {
			JumpRule rule = new JumpRule();
			apply(rule, element);
			importNode(parentId, element);
			merge(rule);
		} else if ("USER_PROPERTY".equals(type)) {
			UserProperty property = new UserProperty();
			// dataSource and dataType are excluded from apply because both need conversion. The
			// data source id is resolved to an entity, and dataType, a java.sql.Types code, is
			// mapped to the first ValueType with that SQL type, or UNKNOWN; a missing or
			// non-numeric dataType makes parseInt throw.
			apply(property, element, "dataSource", "dataType");
			property.setDataSource(loadDataSource(element.getAttribute("dataSource")));
			property.setDataType(valueTypeOfSQLType(Integer.parseInt(element.getAttribute("dataType"))));
			importNode(parentId, element);
			merge(property);
		} else if ("TRANSFORMRULE".equals(type)) {
			TransformRule rule = new TransformRule();
			apply(rule, element, "dataSource");
			rule.setDataSource(loadDataSource(element.getAttribute("dataSource")));
			importNode(parentId, element);
			merge(rule);
		} else if ("URL".equals(type) || "BI3OLAP_REPORT".equals(type)) {
			URLLink link = new URLLink();
			apply(link, element);
			link.setUrl(childText(element, "url"));
			link.setSetting(childText(element, "setting"));
			importNode(parentId, element);
			merge(link);
		} else if ("FILE_RESOURCE".equals(type)) {
			importFileResource(parentId, element);
		} else if ("DATAFORMATS".equals(type)) {
			// Only the container gets a catalog node; each row becomes a DataFormat entity with no
			// node of its own.
			importNode(parentId, element);
			for (Element row : XmlUtility.getChildElements(element)) {
				DataFormat format = new DataFormat();
				apply(format, row);
				merge(format);
			}
		} else if ("OPTIONS".equals(type)) {
			importOptions(parentId, element);
		} else if ("MAPAREA_MANAGE".equals(type)) {
			importMapAreas(parentId, element);
		} else if ("SECURITY_MANAGER".equals(type)) {
			importNode(parentId, element);
			// The whole element is handed to the user manager module, which reads the security
			// content itself.
			GaltaNorModule.getInstance().getUserManagerModule().importUserManagerInfo(element);
		}
		return element.getAttribute("id");
	}

	private void importDataSource(String parentId, Element element) {
		DataSource ds = new DataSource();
		apply(ds, element);
		ICatalogElement dsNode = importNode(parentId, element);
		// Merged before the children so that tables, procedures, link views and calc fields point
		// at the managed data source rather than the detached copy.
		ds = (DataSource) merge(ds);
		for (Element child : XmlUtility.getChildElements(element)) {
			String tag = child.getTagName();
			if (TABLE_TYPES.contains(tag)) {
				importTable(ds, child);
			} else if ("BASEPROCEDURE".equals(tag)) {
				importProcedure(ds, child);
			} else if ("TEMPTABLEWORKSPACE".equals(tag)) {
				for (Element schema : XmlUtility.getChildElements(child)) {
					TempTable table = new TempTable();
					// Temp tables get no catalog node here. restype must be the exact name of a
					// CatalogElementType constant, or valueOf throws IllegalArgumentException.
					apply(table, schema, "resid", "restype", "dsid");
					table.setResId(schema.getAttribute("resid"));
					table.setResType(CatalogElementType.valueOf(schema.getAttribute("restype")));
					table.setDsId(schema.getAttribute("dsid"));
					merge(table);
				}
			} else if ("LINK_VIEWS".equals(tag)) {
				// Link views, calc fields and filters go into a per-type folder under the data
				// source node, and an existing folder of that type is reused.
				String folderId = getFolder(dsNode.getId(), tag, "关联视图");
				for (Element view : XmlUtility.getChildElements(child)) {
					importTableLinkView(folderId, view, ds);
				}
			} else if ("CALC_FIELDS".equals(tag)) {
				String folderId = getFolder(dsNode.getId(), tag, "计算字段");
				for (Element field : XmlUtility.getChildElements(child)) {
					importCalcField(folderId, field, ds);
				}
			} else if ("FILTERS".equals(tag)) {
				String folderId = getFolder(dsNode.getId(), tag, "过滤器");
				for (Element filter : XmlUtility.getChildElements(child)) {
					// Filters under a data source get no theme argument, so their theme id comes
					// only from their own themeID attribute.
					importFilter(folderId, filter, null);
				}
			} else if ("links".equals(tag)) {
				// Endpoints are looked up by id through the session. A table or field imported
				// earlier in this run is found because it was merged into the same session. A
				// blank id or an unknown id leaves that endpoint null, so tables must appear
				// before the links block for these lookups to succeed.
				for (Element l : XmlUtility.getChildElements(child)) {
					TableLink link = new TableLink();
					link.setId(l.getAttribute("id"));
					link.setLinkType(l.getAttribute("linkType"));
					link.setSrcTable(load(BasicTable.class, l.getAttribute("srcTable")));
					link.setSrcField(load(BasicField.class, l.getAttribute("srcFieldId")));
					link.setDestTable(load(BasicTable.class, l.getAttribute("destTable")));
					link.setDestField(load(BasicField.class, l.getAttribute("destFieldId")));
					link.setExpression(l.getAttribute("expression"));
					merge(link);
				}
			} else if ("rowPermissions".equals(tag)) {
				for (Element row : XmlUtility.getChildElements(child)) {
					RowPermission permission = new RowPermission();
					permission.setId(row.getAttribute("id"));
					permission.setTable(load(BasicTable.class, row.getAttribute("table")));
					// priority must be numeric or parseInt throws; isapplicable is true only for
					// the text "true", ignoring case.
					permission.setPriority(Integer.parseInt(row.getAttribute("priority")));
					permission.setIsApplicable(Boolean.parseBoolean(row.getAttribute("isapplicable")));
					permission.setExpression(childText(row, "expression"));
					permission.setApplyRangeDefine(childText(row, "applyrange"));
					merge(permission);
				}
			}
		}
	}

	/**
	 * 表放在其架构节点（SCHEMA.&lt;数据源名&gt;.&lt;架构&gt;，临时表在临时表空间下的SCHEMA.TEMP...，没有时建立）下，字段放在表下
	 */
	private void importTable(DataSource ds, Element element) {
		BasicTable table = new BasicTable();
		apply(table, element);
		table.setDataSource(ds);
		// The schema is read from the table's own attributes after apply, and the id decides
		// whether the table goes under a temp table schema node.
		String schemaId = getSchema(ds, table.getSchema(), table.getId());
		importNode(schemaId, element);
		table = (BasicTable) merge(table);
		for (Element child : XmlUtility.getChildElements(element)) {
			// A permissions child is not a field and is skipped, so every other child becomes a
			// BasicField with its own node under the table.
			if (!isPermissions(child)) {
				BasicField field = new BasicField();
				apply(field, child);
				field.setTable(table);
				importNode(table.getId(), child);
				merge(field);
			}
		}
	}

	private void importProcedure(DataSource ds, Element element) {
		BasicProcedure proc = new BasicProcedure();
		apply(proc, element);
		proc.setDataSource(ds);
		// Starts from an empty list, so the merged procedure's params come only from this
		// element's PARAM children.
		proc.setParams(new ArrayList<BasicProcedureParam>());
		importNode(getSchema(ds, proc.getSchema(), proc.getId()), element);
		proc = (BasicProcedure) merge(proc);
		for (Element child : XmlUtility.getChildElements(element)) {
			if ("PARAM".equals(child.getTagName())) {
				BasicProcedureParam param = new BasicProcedureParam();
				apply(param, child);
				// Parameters get no catalog node. The merged copy is added to the list of the
				// merged procedure, not to the list of the detached one.
				proc.getParams().add((BasicProcedureParam) merge(param));
			} else if (!isPermissions(child)) {
				BasicProcedureField field = new BasicProcedureField();
				apply(field, child);
				field.setProcedure(proc);
				importNode(proc.getId(), child);
				merge(field);
			}
		}
	}

	private String getSchema(DataSource ds, String schema, String resId) {
		// A resource id that contains ".TEMP.<data source name>." belongs to the temp table
		// workspace, and the temp table DAO supplies its schema node.
		if (resId.indexOf(".TEMP." + ds.getName() + ".") != -1) {
			return GaltaNorDAOFactory.getTempTableDAO().getSchemaNode(ds, schema);
		}
		// Example: data source "sales" with a null schema gives id "SCHEMA.sales.null", and the
		// node is named DEFAULT under the data source node. The node is created on the first call
		// and found on later calls.
		String schemaName = schema == null ? "null" : schema;
		String id = "SCHEMA." + ds.getName() + "." + schemaName;
		if (catalogTreeModule.getCatalogElementById(id) == null) {
			String name = schema == null ? "DEFAULT" : schema;
			catalogTreeModule.createCatalogElement(ds.getId(), id, name, name, null, 0,
					CatalogElementType.SCHEMA.name());
		}
		return id;
	}

	/** parentId 下给定类型的文件夹，没有时建立 */
	private String getFolder(String parentId, String type, String alias) {
		ICatalogElement folder = catalogTreeModule.getChildElementByType(parentId, type);
		if (folder == null) {
			folder = catalogTreeModule.createFolder(parentId, type, alias, null, type, false);
		}
		return folder.getId();
	}

	private TableLinkView importTableLinkView(String parentId, Element element, DataSource ds) {
		TableLinkView view = new TableLinkView();
		apply(view, element);
		view.setDataSource(ds);
		view.setTableList(childText(element, "tableList"));
		view.setLayout(childText(element, "viewDefine"));
		// A null parentId, as on the business theme path, skips the node. An existing node is left
		// as it is, and only the entity is merged.
		if (parentId != null && catalogTreeModule.getCatalogElementById(view.getId()) == null) {
			catalogTreeModule.createCatalogElement(parentId, view.getId(), view.getName(), view.getAlias(),
					view.getDesc(), 0, CatalogElementType.LINK_VIEW.name());
		}
		// The merged copy is returned so a business theme can reference the managed view.
		return (TableLinkView) merge(view);
	}

	private void importCalcField(String parentId, Element element, DataSource ds) {
		CalcField field = new CalcField();
		apply(field, element, "dsID");
		// A calc field nested in a data source uses that data source; a standalone one resolves
		// its dsID attribute.
		field.setDataSource(ds != null ? ds : loadDataSource(element.getAttribute("dsID")));
		field.setCondition(childText(element, "condition"));
		field.setExpression(childText(element, "expression"));
		importNode(parentId, element);
		merge(field);
	}

	private void importFilter(String parentId, Element element, String themeId) {
		Filter filter = new Filter();
		apply(filter, element, "dsID", "themeID");
		// The data source is kept as a raw id string and is not loaded. A themeID attribute on the
		// element takes precedence over the themeId argument.
		filter.setDataSourceId(element.getAttribute("dsID"));
		filter.setThemeId(element.hasAttribute("themeID") ? element.getAttribute("themeID") : themeId);
		filter.setExpression(childText(element, "expression"));
		importNode(parentId, element);
		merge(filter);
	}

	private void importParam(String parentId, Element element) {
		Parameter param = new Parameter();
		apply(param, element, "dsID");
		// Maps exported attribute names to Parameter property names. For example, isDisplay="true"
		// sets the property display to true. If the bean has no property under the exported name,
		// the call apply made for that name sets nothing, because setProperty ignores names
		// without a writable property.
		Map<String, String> renamed = new HashMap<String, String>();
		renamed.put("paramType", "type");
		renamed.put("isDisplay", "display");
		renamed.put("mulSelect", "multSelect");
		renamed.put("isManual", "manual");
		renamed.put("checkInStandBy", "checkedInStandby");
		for (Map.Entry<String, String> e : renamed.entrySet()) {
			setProperty(param, e.getValue(), element.getAttribute(e.getKey()));
		}
		param.setDataSource(loadDataSource(element.getAttribute("dsID")));
		param.setDefaultValue(childText(element, "default"));
		param.setStandByValue(childText(element, "standBy"));
		param.setComponentDefine(childText(element, "componentDefine"));
		param.setRootValue(childText(element, "root"));
		importNode(parentId, element);
		merge(param);
	}

	private void importBizTheme(String parentId, Element element) {
		BusinessTheme theme = new BusinessTheme();
		// Only dsID is resolved, to a DataSource; the theme and every business object and
		// attribute under it share that data source.
		apply(theme, element, "dsID", "viewID");
		DataSource ds = loadDataSource(element.getAttribute("dsID"));
		theme.setDataSource(ds);
		ICatalogElement node = importNode(parentId, element);
		// First pass, before the theme is merged: the link view and table links are imported, so
		// the merged theme already carries its link view.
		for (Element child : XmlUtility.getChildElements(element)) {
			String tag = child.getTagName();
			if ("LINK_VIEW".equals(tag)) {
				theme.setTableLinkView(importTableLinkView(null, child, ds));
			} else if ("TABLE_LINKS".equals(tag)) {
				for (Element l : XmlUtility.getChildElements(child)) {
					TableLink link = new TableLink();
					link.setId(l.getAttribute("id"));
					// These links use lowercase attribute names such as linktype and srctableid,
					// which differ from the names read in importDataSource.
					link.setLinkType(l.getAttribute("linktype"));
					link.setSrcTable(load(BasicTable.class, l.getAttribute("srctableid")));
					link.setSrcField(load(BasicField.class, l.getAttribute("srcfieldid")));
					link.setDestTable(load(BasicTable.class, l.getAttribute("desttableid")));
					link.setDestField(load(BasicField.class, l.getAttribute("destfieldid")));
					link.setExpression(l.getAttribute("expression"));
					merge(link);
				}
			}
		}
		theme = (BusinessTheme) merge(theme);
		// Second pass, after the merge: business objects and filters need the managed theme and
		// its id.
		for (Element child : XmlUtility.getChildElements(element)) {
			if ("BUSINESS_OBJECT".equals(child.getTagName())) {
				importBizObject(node.getId(), child, theme, null);
			} else if ("FILTERS".equals(child.getTagName())) {
				String folderId = getFolder(node.getId(), "FILTERS", "过滤器");
				for (Element filter : XmlUtility.getChildElements(child)) {
					importFilter(folderId, filter, theme.getId());
				}
			}
		}
	}

	/**
	 * Recursive. A nested BUSINESS_OBJECT becomes a child object whose catalog parent is this
	 * object; any other child becomes a BusinessAttribute of this object.
	 */
	private void importBizObject(String parentId, Element element, BusinessTheme theme, BusinessObject parent) {
		BusinessObject obj = new BusinessObject();
		apply(obj, element);
		obj.setTheme(theme);
		obj.setParentObject(parent);
		obj.setDataSource(theme.getDataSource());
		importNode(parentId, element);
		obj = (BusinessObject) merge(obj);
		for (Element child : XmlUtility.getChildElements(element)) {
			if ("BUSINESS_OBJECT".equals(child.getTagName())) {
				importBizObject(obj.getId(), child, theme, obj);
			} else {
				BusinessAttribute attr = new BusinessAttribute();
				apply(attr, child);
				attr.setObject(obj);
				attr.setTheme(theme);
				attr.setDataSource(theme.getDataSource());
				attr.setCondition(childText(child, "condition"));
				attr.setExpressionText(childText(child, "expression"));
				importNode(obj.getId(), child);
				merge(attr);
			}
		}
	}

	private void importBizView(String parentId, Element element) {
		BusinessView view = new BusinessView();
		apply(view, element);
		// The define child is expected to be present; its dsID gives the view's data source and
		// its text becomes the view definition.
		Element define = XmlUtility.getChildElementByTagName(element, "define");
		view.setDataSource(loadDataSource(define.getAttribute("dsID")));
		view.setDefineXml(XmlUtility.getTextContent(define));
		List<BusinessViewOutputField> fields = new ArrayList<BusinessViewOutputField>();
		view.setFields(fields);
		importNode(parentId, element);
		for (Element child : XmlUtility.getChildElements(element)) {
			if (CatalogElementType.BUSINESS_VIEW_FIELD.name().equals(child.getTagName())) {
				BusinessViewOutputField field = new BusinessViewOutputField();
				apply(field, child);
				field.setView(view);
				// Fields are not merged one by one; they are collected into the view's list, and
				// the view itself is merged last.
				fields.add(field);
				importNode(view.getId(), child);
			} else if ("excelTemplate".equals(child.getTagName())) {
				ExcelTemplate template = new ExcelTemplate();
				// The template shares the view's id. Its template and define children are MIME
				// Base64 text, and a missing or blank child gives null.
				template.setId(view.getId());
				template.setExcelTemplate(decode(childText(child, "template")));
				template.setExcelDefine(decode(childText(child, "define")));
				merge(template);
			}
		}
		merge(view);
	}

	private void importJavaQueryDefine(String parentId, Element element) {
		JavaQueryDefine define = new JavaQueryDefine();
		apply(define, element, "classname", "configs");
		define.setClassName(element.getAttribute("classname"));
		define.setConfigs(element.getAttribute("configs"));
		importNode(parentId, element);
		define = (JavaQueryDefine) merge(define);
		for (Element child : XmlUtility.getChildElements(element)) {
			// Every child gets a catalog node, but only children with a defineid attribute become
			// JavaQueryDefineField entities.
			importNode(define.getId(), child);
			if (child.hasAttribute("defineid")) {
				JavaQueryDefineField field = new JavaQueryDefineField();
				apply(field, child, "dataformat", "datatype", "defineid");
				field.setDataFormat(child.getAttribute("dataformat"));
				// dataType goes through setProperty so the text is converted to the setter's
				// parameter type.
				setProperty(field, "dataType", child.getAttribute("datatype"));
				field.setQueryDefine(define);
				merge(field);
			}
		}
	}

	private void importFileResource(String parentId, Element element) {
		ICatalogElement node = importNode(parentId, element);
		ResourceTreeNode treeNode = ResourceTreeNodeDAO.getInstance().load(node.getId());
		// The image info is stored on the resource tree node loaded for the id that importNode
		// produced.
		treeNode.setExtended(element.getAttribute("imageinfo"));
		Connection conn = getDaoModule().getConnection();
		try {
			// Delete-then-insert replaces any stored row with the same id, so re-importing a file
			// resource overwrites it.
			PreparedStatement del = conn.prepareStatement("delete from t_fileresource where c_id = ?");
			try {
				del.setString(1, node.getId());
				del.executeUpdate();
			} finally {
				del.close();
			}
			PreparedStatement ins = conn.prepareStatement("insert into t_fileresource(c_id, c_name, c_alias, c_type, "
					+ "c_content, c_desc, c_setting, c_orgname) values (?, ?, ?, ?, ?, ?, ?, ?)");
			try {
				ins.setString(1, node.getId());
				ins.setString(2, node.getName());
				ins.setString(3, node.getAlias());
				ins.setString(4, element.getAttribute("filetype"));
				String content = childText(element, "content");
				// The content is bound as a character stream whose length is its character count.
				ins.setCharacterStream(5, new java.io.StringReader(content), content.length());
				ins.setString(6, node.getDesc());
				ins.setString(7, element.getAttribute("setting"));
				ins.setString(8, element.getAttribute("orgname"));
				ins.executeUpdate();
			} finally {
				ins.close();
			}
		} catch (SQLException e) {
			// Both statements are closed in finally blocks and the connection is left open. A SQL
			// failure surfaces as BOFException with SQL_ERROR.
			throw new BOFException(CommonErrorCode.SQL_ERROR, e);
		}
	}

	private void importOptions(String parentId, Element element) {
		importNode(parentId, element);
		Session session = getDaoModule().getSession();
		for (Element child : XmlUtility.getChildElements(element)) {
			if ("row".equals(child.getTagName())) {
				SystemConfig config = new SystemConfig();
				config.setKey(child.getAttribute("key"));
				config.setValue(child.getAttribute("value"));
				config.setLongValue(child.getAttribute("longValue"));
				// Option rows are merged straight into the session by key, with no catalog node of
				// their own.
				session.merge(config);
			} else if ("operationLogType".equals(child.getTagName())) {
				for (Element log : XmlUtility.getChildElements(child)) {
					// One HQL bulk update per log type, using positional parameters 0 and 1; an id
					// with no matching row updates nothing.
					session.createQuery("update OperationLogType set writeLog = ? where id = ?")
							.setBoolean(0, Boolean.parseBoolean(log.getAttribute("write")))
							.setString(1, log.getAttribute("id")).executeUpdate();
				}
			}
		}
	}

	private void importMapAreas(String parentId, Element element) {
		importNode(parentId, element);
		// First pass: merge every area and keep the managed copies by id. The second pass can then
		// link an area to one defined later in the document.
		Map<String, MapArea> areas = new HashMap<String, MapArea>();
		for (Element child : XmlUtility.getChildElements(element)) {
			if ("MAPAREA".equals(child.getTagName())) {
				MapArea area = new MapArea();
				apply(area, child);
				areas.put(area.getId(), (MapArea) merge(area));
			}
		}
		for (Element child : XmlUtility.getChildElements(element)) {
			if ("MAPAREA".equals(child.getTagName())) {
				List<MapArea> exChildren = new ArrayList<MapArea>();
				for (Element ex : XmlUtility.getChildElements(child)) {
					MapArea exArea = areas.get(ex.getAttribute("id"));
					// An ex-child that was imported in this run is taken from the map; otherwise
					// it is loaded from storage, which gives null if it does not exist.
					exChildren.add(exArea != null ? exArea : load(MapArea.class, ex.getAttribute("id")));
				}
				areas.get(child.getAttribute("id")).setExChildAreas(exChildren);
			}
		}
	}

	private static bof.repository.IDAOModule getDaoModule() {
		return GaltaNorModule.getInstance().getDaoModule();
	}

	/**
	 * Returns the managed copy. Callers that keep references or attach children must use this
	 * return value, not the argument.
	 */
	private static Object merge(Object entity) {
		return getDaoModule().getSession().merge(entity);
	}

	@SuppressWarnings("unchecked")
	private static <T> T load(Class<T> clazz, String id) {
		// A null or empty id gives null without querying; an id with no stored row also gives
		// null, from Session.get.
		return StringUtil.isNullOrEmpty(id) ? null : (T) getDaoModule().getSession().get(clazz, id);
	}

	private static DataSource loadDataSource(String id) {
		return load(DataSource.class, id);
	}

	private static ValueType valueTypeOfSQLType(int sqlType) {
		// Returns the first ValueType whose SQL type matches, in enum declaration order.
		for (ValueType type : ValueType.values()) {
			if (type.getSQLType() == sqlType) {
				return type;
			}
		}
		return ValueType.UNKNOWN;
	}

	private static byte[] decode(String base64) {
		// The MIME decoder ignores line breaks in the exported text; null or empty input gives
		// null.
		return StringUtil.isNullOrEmpty(base64) ? null : Base64.getMimeDecoder().decode(base64);
	}

	private static boolean isPermissions(Element element) {
		return "permissions".equals(element.getTagName());
	}

	/** 子元素的文本，没有该子元素时为 null */
	private static String childText(Element element, String tag) {
		Element child = XmlUtility.getChildElementByTagName(element, tag);
		return child == null ? null : XmlUtility.getTextContent(child);
	}

	/**
	 * 把元素的属性按同名属性设置到 bean 上（excluded 中的属性除外）
	 */
	private static void apply(Object bean, Element element, String... excluded) {
		// Excluded names are attributes that callers convert and set themselves.
		List<String> skip = Arrays.asList(excluded);
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (!skip.contains(attr.getNodeName())) {
				setProperty(bean, attr.getNodeName(), attr.getNodeValue());
			}
		}
	}

	/**
	 * 按 setter 的参数类型转换文本（字符串、数值、布尔、枚举）后设置；没有该属性、其它类型或空的非字符串值不设置
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setProperty(Object bean, String name, String text) {
		try {
			// Matches the exact property name that Introspector derives from the getters and
			// setters. Properties without a setter are skipped, and a name with no match sets
			// nothing.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if (!pd.getName().equals(name) || pd.getWriteMethod() == null) {
					continue;
				}
				Class<?> type = pd.getWriteMethod().getParameterTypes()[0];
				Object value = null;
				// String properties receive the text unchanged; for other types, null or empty
				// text leaves the property unset.
				if (type == String.class) {
					value = text;
				} else if (StringUtil.isNullOrEmpty(text)) {
					return;
				} else if (type == int.class || type == Integer.class) {
					value = Integer.valueOf(text);
				} else if (type == double.class || type == Double.class) {
					value = Double.valueOf(text);
				} else if (type == boolean.class || type == Boolean.class) {
					value = Boolean.valueOf(text);
				} else if (type.isEnum()) {
					// The text must equal an enum constant's name exactly. For example, "12" for
					// an int property becomes 12, while "abc" throws.
					value = Enum.valueOf((Class<Enum>) type, text);
				} else {
					return;
				}
				pd.getWriteMethod().invoke(bean, value);
				return;
			}
		} catch (Exception e) {
			// Conversion failures and setter exceptions are reported as PARAM_TYPE_ERROR, with
			// "name=text" as the detail.
			throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR, e).setDetail(name + "=" + text);
		}
	}
}
