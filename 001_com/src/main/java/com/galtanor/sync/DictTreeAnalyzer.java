/*
 * analyze loads the catalog module and all business attributes once, then walks the dictionary's
 * data sources, skipping those absent from the catalog and loading each remaining one's table
 * links before comparing its schemas. analyzeSchema and analyzeTable pair dictionary nodes with
 * catalog children by name, removing each match from the map so whatever remains is to be deleted.
 * Removed fields, including those of removed tables, go through fieldDeleted, which scans
 * attribute expressions and table links, while new fields of existing tables go through
 * addAttributes. Findings accumulate in lists that are never cleared, so a second analyze call on
 * the same instance appends to them.
 */
package com.galtanor.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bof.catalogtree.CatalogElement;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.oltp.GaltaNorModule;

import com.galtanor.repository.BasicField;
import com.galtanor.repository.BusinessAttrRefParam;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.TableLink;
import com.galtanor.util.CatalogElementType;

/**
 * 把数据字典与目录树比较，得出要增加、修改、删除的资源。只比较字典中出现的数据源和Schema：
 * 不存在的数据源和Schema被忽略；Schema中字典没有的表、表中字典没有的字段被删除。
 * 已有表增加的字段，也加到引用该表字段的业务对象中（业务属性与字段同名同别名）；
 * 直接引用被删除字段的业务属性一并删除，在表达式中引用它的业务属性列为可能受影响的资源。
 */
public class DictTreeAnalyzer {
	private final DictTree tree;
	/**
	 * treeModule, attributes and tableLinks are set by analyze and must be in place before any
	 * helper runs; tableLinks is replaced for each data source.
	 */
	private ICatalogTreeModule treeModule;
	private List<BusinessAttribute> attributes;
	private List<TableLink> tableLinks;

	private final List<DictNode> ignoreNodeList = new ArrayList<DictNode>();
	private final List<DictNode> dsAddList = new ArrayList<DictNode>();
	private final List<DictNode> btAddList = new ArrayList<DictNode>();
	/**
	 * dsDeleteList, btDeleteList and mayEffectList hold {id, name, alias, desc, type} arrays.
	 */
	private final List<String[]> dsDeleteList = new ArrayList<String[]>();
	private final List<String[]> btDeleteList = new ArrayList<String[]>();
	private final List<String[]> mayEffectList = new ArrayList<String[]>();
	/**
	 * Entries look like "srcFieldId - destFieldId"; the set keeps a link once even when both of
	 * its fields are deleted.
	 */
	private final Set<String> deleteTableLinkSet = new HashSet<String>();
	private final List<AlterElement> dsModifyList = new ArrayList<AlterElement>();
	private final List<AlterElement> btModifyList = new ArrayList<AlterElement>();

	public DictTreeAnalyzer(DictTree tree) {
		this.tree = tree;
	}

	public DictTreeAnalyzeResult analyze() {
		treeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		attributes = GaltaNorDAOFactory.getBusinessAttributeDAO().findAll();
		for (DictNode dsNode : tree.getDataSources()) {
			DataSource ds = GaltaNorDAOFactory.getDataSourceDAO().getByName(dsNode.getName());
			// When a data source is missing from the catalog, its whole subtree is skipped and
			// only the data source node is listed.
			if (ds == null) {
				ignoreNodeList.add(dsNode);
				continue;
			}
			tableLinks = GaltaNorDAOFactory.getTableLinkDAO().getByDataSource(ds.getId());
			Map<String, ICatalogElement> schemas = children(ds.getId(), CatalogElementType.SCHEMA);
			for (DictNode schemaNode : dsNode.getChildrenList()) {
				ICatalogElement schemaEl = schemas.get(schemaNode.getName());
				if (schemaEl == null) {
					ignoreNodeList.add(schemaNode);
				} else {
					analyzeSchema(schemaEl, schemaNode);
				}
			}
		}
		DictTreeAnalyzeResult result = new DictTreeAnalyzeResult();
		result.setIgnoreLineMap(tree.getIgnoreLineMap());
		result.setIgnoreNodeList(ignoreNodeList);
		result.setDsAddList(dsAddList);
		result.setBtAddList(btAddList);
		result.setDsDeleteList(dsDeleteList);
		result.setBtDeleteList(btDeleteList);
		result.setMayEffectList(mayEffectList);
		result.setDeleteTableLinkSet(deleteTableLinkSet);
		result.setDeleteAttrParamLinkSet(attrParamLinksOfDeleted());
		result.setDsModifyList(dsModifyList);
		result.setBtModifyList(btModifyList);
		return result;
	}

	private void analyzeSchema(ICatalogElement schemaEl, DictNode schemaNode) {
		Map<String, ICatalogElement> tables = children(schemaEl.getId(), CatalogElementType.BASETABLE);
		for (DictNode tableNode : schemaNode.getChildrenList()) {
			// remove rather than get, so after the loop the map holds only catalog tables that the
			// dictionary lacks.
			ICatalogElement tableEl = tables.remove(tableNode.getName());
			if (tableEl == null) {
				// New tables record the schema id as parent_id; their field children get no
				// parent_id of their own.
				tableNode.setData("parent_id", schemaEl.getId());
				dsAddList.add(tableNode);
				continue;
			}
			// The dictionary alias is never empty because DictTree falls back to the name; a null
			// catalog alias therefore counts as a change.
			if (!tableNode.getAlias().equals(tableEl.getAlias())) {
				AlterElement alter = new AlterElement(tableEl);
				alter.setAliasAlter(tableNode.getAlias(), tableEl.getAlias());
				dsModifyList.add(alter);
			}
			analyzeTable(tableEl, tableNode);
		}
		// A deleted table's fields are not listed themselves, but each one still goes through
		// fieldDeleted.
		for (ICatalogElement tableEl : tables.values()) {
			dsDeleteList.add(info(tableEl));
			for (ICatalogElement fieldEl : children(tableEl.getId(), CatalogElementType.FIELD).values()) {
				fieldDeleted(fieldEl);
			}
		}
	}

	private void analyzeTable(ICatalogElement tableEl, DictNode tableNode) {
		Map<String, ICatalogElement> fields = children(tableEl.getId(), CatalogElementType.FIELD);
		for (DictNode fieldNode : tableNode.getChildrenList()) {
			ICatalogElement fieldEl = fields.remove(fieldNode.getName());
			if (fieldEl == null) {
				fieldNode.setData("parent_id", tableEl.getId());
				dsAddList.add(fieldNode);
				addAttributes(tableEl.getId(), fieldNode);
				continue;
			}
			// Built up front and recorded in dsModifyList only if the alias or type differs.
			AlterElement alter = new AlterElement(fieldEl);
			boolean changed = false;
			if (!fieldNode.getAlias().equals(fieldEl.getAlias())) {
				alter.setAliasAlter(fieldNode.getAlias(), fieldEl.getAlias());
				changed = true;
				for (BusinessAttribute attr : attributes) {
					// Follow the rename only for attributes whose whole expression is this field
					// and whose alias still equals the old field alias, for example expression
					// ^C_FIELD.ds.s.t.amt^ with alias Amount.
					if (("^C_" + fieldEl.getId() + "^").equals(attr.getExpressionText())
							&& fieldEl.getAlias() != null && fieldEl.getAlias().equals(attr.getAlias())) {
						AlterElement attrAlter = new AlterElement(treeModule.getCatalogElementById(attr.getId()));
						attrAlter.setAliasAlter(fieldNode.getAlias(), attr.getAlias());
						btModifyList.add(attrAlter);
					}
				}
			}
			BasicField field = GaltaNorDAOFactory.getBasicFieldDAO().load(fieldEl.getId());
			String newType = fieldNode.getData("field_data_type");
			// A stored null type counts as a change; when load yields null, the type is not
			// compared.
			if (field != null && (field.getDataType() == null || !field.getDataType().name().equals(newType))) {
				alter.setDataTypeAlter(newType, field.getDataType() == null ? null : field.getDataType().name());
				changed = true;
			}
			if (changed) {
				dsModifyList.add(alter);
			}
		}
		for (ICatalogElement fieldEl : fields.values()) {
			dsDeleteList.add(info(fieldEl));
			fieldDeleted(fieldEl);
		}
	}

	/**
	 * 为引用了该表字段的每个业务对象增加与新字段对应的业务属性。
	 */
	private void addAttributes(String tableId, DictNode fieldNode) {
		// For tableId TAB.ds.s.t this gives ^C_FIELD.ds.s.t., which matches a reference to any
		// field of that table inside an expression.
		String fieldPrefix = "^C_FIELD" + tableId.substring("TAB".length()) + ".";
		Set<String> objectIds = new HashSet<String>();
		for (BusinessAttribute attr : attributes) {
			BusinessObject obj = attr.getObject();
			// objectIds.add is false for an object already handled, so each business object gets
			// one new attribute however many of the table's fields it references.
			if (obj != null && attr.getExpressionText() != null && attr.getExpressionText().contains(fieldPrefix)
					&& objectIds.add(obj.getId())) {
				DictNode attrNode = new DictNode(fieldNode.getName(), fieldNode.getAlias(),
						CatalogElementType.BUSINESS_ATTRIBUTE);
				attrNode.setData("parent_id", obj.getId());
				attrNode.setData("parent_related_id", tableId);
				btAddList.add(attrNode);
			}
		}
	}

	/**
	 * 记下因字段被删除而删除或受影响的业务属性和表关联。
	 */
	private void fieldDeleted(ICatalogElement fieldEl) {
		String ref = "^C_" + fieldEl.getId() + "^";
		for (BusinessAttribute attr : attributes) {
			String expr = attr.getExpressionText();
			if (expr == null || !expr.contains(ref)) {
				continue;
			}
			String[] info = { attr.getId(), attr.getName(), attr.getAlias(), attr.getDesc(),
					CatalogElementType.BUSINESS_ATTRIBUTE.name() };
			// An expression that is exactly the reference after trimming means the attribute is
			// deleted; something like ^C_X^ * 100 is only listed as possibly affected.
			if (expr.trim().equals(ref)) {
				btDeleteList.add(info);
			} else {
				mayEffectList.add(info);
			}
		}
		for (TableLink link : tableLinks) {
			// A link is marked as a whole when either of its ends is this field.
			if (fieldEl.getId().equals(link.getSrcField().getId()) || fieldEl.getId().equals(link.getDestField().getId())) {
				deleteTableLinkSet.add(link.getSrcField().getId() + " - " + link.getDestField().getId());
			}
		}
	}

	/**
	 * 被删除的业务属性与参数的关联：属性ID - 参数ID
	 */
	private Set<String> attrParamLinksOfDeleted() {
		Set<String> links = new HashSet<String>();
		// Runs one HQL query per deleted attribute and must follow the full walk that fills
		// btDeleteList.
		for (String[] info : btDeleteList) {
			List<?> refs = GaltaNorModule.getInstance().getDaoModule().getSession()
					.createQuery("from BusinessAttrRefParam where attributeId = ?").setString(0, info[0]).list();
			for (Object ref : refs) {
				links.add(info[0] + " - " + ((BusinessAttrRefParam) ref).getParamId());
			}
		}
		return links;
	}

	private Map<String, ICatalogElement> children(String parentId, CatalogElementType type) {
		Map<String, ICatalogElement> result = new LinkedHashMap<String, ICatalogElement>();
		for (CatalogElement el : treeModule.getChildElements(parentId)) {
			// Elements of other types are skipped; a later element with the same name replaces an
			// earlier one, and insertion order keeps catalog order.
			if (type.name().equals(el.getType())) {
				result.put(el.getName(), el);
			}
		}
		return result;
	}

	private static String[] info(ICatalogElement el) {
		// Same layout as the arrays built in fieldDeleted.
		return new String[] { el.getId(), el.getName(), el.getAlias(), el.getDesc(), el.getType() };
	}
}
