/*
 * Applies a DictTreeAnalyzeResult to the catalog tree and the repository. Deletions run first,
 * then alias and field data type changes, then creation of new nodes, and finally the client
 * config cache is cleared. Each step merges the data source list with the base table list of its
 * kind. treeModule is fetched once in synchronize and shared by every step. New nodes are created
 * recursively, and each created id is passed to its children under the "parent_id" key.
 */
package com.galtanor.sync;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.oltp.GaltaNorModule;
import bof.util.ValueType;

import com.galtanor.client.config.ConfigClientService;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicFieldDAO;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.TakePartInGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ResSynchronizer {

	private static Logger log = Logger.getLogger(ResSynchronizer.class);

	private DictTreeAnalyzeResult result;

	/**
	 * Null until synchronize runs, so the private steps only work when called from there.
	 */
	private ICatalogTreeModule treeModule;

	public ResSynchronizer(DictTreeAnalyzeResult result) {
		this.result = result;
	}

	public void synchronize() throws Exception {

		log.debug("begin ResSynchronizer synchronize.");

		// With no result nothing is applied and the cache is not cleared.
		if (result == null) {
			return;
		}

		treeModule = GaltaNorModule.getInstance().getCatalogTreeModule();

		// 1、先进行删除操作
		doDelete();

		// 2、再进行修改操作
		doModify();

		// 3、最后进行新增操作
		doAdd();

		// 4、执行完一系列对字典树的更新操作后，应清空客户端缓存
		doRefresh();

		log.debug("end ResSynchronizer synchronize.");
	}

	private void doDelete() {

		List<String[]> list = new ArrayList<String[]>();
		if (result.getDsDeleteList() != null) {
			list.addAll(result.getDsDeleteList());
		}
		if (result.getBtDeleteList() != null) {
			list.addAll(result.getBtDeleteList());
		}

		// An id listed in both lists is handled only once, and ids no longer found in the tree are
		// skipped.
		Set<String> deleted = new HashSet<String>();

		for (String[] ss : list) {

			// 索引为0的是Id值
			String id = ss[0];

			if (deleted.contains(id)) {
				continue;
			}

			if (ResourceTreeNodeDAO.getInstance().load(id) != null) {
				log.debug("doDelete: " + id);
				treeModule.deleteCatalogElement(id);
			}

			deleted.add(id);
		}

	}

	private void doModify() throws Exception {

		List<AlterElement> list = new ArrayList<AlterElement>();
		if (result.getDsModifyList() != null) {
			list.addAll(result.getDsModifyList());
		}
		if (result.getBtModifyList() != null) {
			list.addAll(result.getBtModifyList());
		}

		for (AlterElement el : list) {

			String id = el.getId();

			// Index 1 of the alter array holds the new value; the element's description is passed
			// along with the new alias.
			String[] ss = el.getFirstAliasAlter();
			if (ss != null) {
				String newAlias = ss[1];
				log.debug("doModify[alias]: " + id);
				treeModule.updateCatalogElement(id, newAlias, el.getDesc());
			}

			// Data type changes apply only to FIELD elements. ss[1] must exactly match a ValueType
			// constant, or valueOf throws and synchronize stops before the remaining changes and
			// the additions.
			if (CatalogElementType.FIELD.name().equals(el.getElementType())) {

				ss = el.getFirstDataTypeAlter();
				if (ss != null) {
					log.debug("doModify[dataType]: " + id);
					BasicFieldDAO fieldDao = GaltaNorDAOFactory
							.getBasicFieldDAO();
					BasicField field = fieldDao.load(id);

					ValueType dataType = ValueType.valueOf(ss[1]);
					field.setDataType(dataType);

					fieldDao.update(field);
				}

			}

		}

	}

	private void doAdd() {

		List<DictNode> list = new ArrayList<DictNode>();
		if (result.getDsAddList() != null) {
			list.addAll(result.getDsAddList());
		}
		if (result.getBtAddList() != null) {
			list.addAll(result.getBtAddList());
		}

		for (DictNode node : list) {
			createNode(node);
		}

	}

	private void createNode(DictNode node) {

		log.debug("createNode: " + node.getAlias());

		String nodeId = null;
		CatalogElementType nodeType = node.getNodeType();
		// Only these three node types are created; any other type returns before its children are
		// visited.
		switch (nodeType) {
		case BASETABLE:
			nodeId = createTableNode(node);
			break;
		case FIELD:
			nodeId = createFieldNode(node);
			break;
		case BUSINESS_ATTRIBUTE:
			nodeId = createBizAttrNode(node);
			break;
		default:
			return;
		}

		List<DictNode> childs = node.getChildrenList();
		if (childs != null) {
			for (DictNode child : childs) {
				// The parent must exist before its child, so each child gets the id just created
				// before it recurses.
				child.setData("parent_id", nodeId);
				createNode(child);
			}
		}

	}

	private String createTableNode(DictNode node) {

		// pid is a schema element, and its parent element's id is the data source id. The table id
		// has the form "TAB.<ds>.<schema>.<table>"; for schema "DEFAULT" the null schema is
		// concatenated as text, giving for example "TAB.ds1.null.ORDERS".
		String pid = node.getData("parent_id");
		ICatalogElement schemaEl = treeModule.getCatalogElementById(pid);

		ICatalogElement dsEl = treeModule.getParentCatalogElement(pid);
		DataSource dataSource = GaltaNorDAOFactory
				.getDataSourceDAO().load(dsEl.getId());
		String dsName = dataSource.getName();

		String schemaName = schemaEl.getName();
		schemaName = "DEFAULT".equals(schemaName) ? null : schemaName;

		String tableName = node.getName();

		BasicTable newTable = new BasicTable();

		newTable.setId("TAB." + dsName + "." + schemaName + "." + tableName);
		newTable.setName(tableName);
		newTable.setAlias(node.getAlias());
		newTable.setSchema(schemaName);
		newTable.setDataSource(dataSource);

		GaltaNorDAOFactory.getBasicTableDAO().save(newTable);
		String type = CatalogElementType.BASETABLE.name();

		ICatalogElement tableNode = treeModule.createResourceNode(pid,
				newTable, type);

		return tableNode.getId();
	}

	private String createFieldNode(DictNode node) {

		String pid = node.getData("parent_id");
		BasicTable table = GaltaNorDAOFactory.getBasicTableDAO()
				.load(pid);
		List<BasicField> fields = table.getFields();
		if (fields == null) {
			fields = new ArrayList<BasicField>();
		}

		BasicField newField = new BasicField();
		newField.setTable(table);
		fields.add(newField);

		String fieldName = node.getName();
		newField.setName(fieldName);
		newField.setAlias(node.getAlias());
		// pid is the table id, so "TAB.ds1.S.T" with field COL gives "FIELD.ds1.S.T.COL".
		newField.setId("FIELD" + pid.substring("TAB".length()) + "."
				+ fieldName);
		newField.setDataType(getFieldDataType(node));

		GaltaNorDAOFactory.getBasicFieldDAO().save(newField);
		String type = CatalogElementType.FIELD.name();
		// The size already counts the new field: with 3 existing fields the order is 100 - 4 = 96,
		// so later fields get lower values.
		int order = 100 - fields.size();

		treeModule.createResourceNode(table.getId(), newField, type, order);

		table.setFields(fields);

		GaltaNorDAOFactory.getBasicTableDAO().update(table);

		return newField.getId();

	}

	private String createBizAttrNode(DictNode node) {

		String pid = node.getData("parent_id");
		BusinessObject bizObj = GaltaNorDAOFactory
				.getBusinessObjectDAO().load(pid);
		List<BusinessAttribute> attrs = bizObj.getAttributes();
		if (attrs == null) {
			attrs = new ArrayList<BusinessAttribute>();
		}

		BusinessAttribute newAttr = new BusinessAttribute();

		String attrName = node.getName();

		// 这里要增加检查是否存在同名同别名的处理
		String attrAlias = node.getAlias();
		List<BusinessAttribute> bizs = GaltaNorDAOFactory
				.getBusinessAttributeDAO().findByAliasOrName(pid, attrName,
						attrAlias);
		// An attribute whose name or alias already exists under this object is not created, and
		// null is returned as its id.
		if (bizs != null && bizs.size() > 0) {
			return null;
		}

		String id = "BIZATTR." + bizObj.getDataSource().getName() + "."
				+ bizObj.getTheme().getName() + "." + attrName;
		BusinessAttribute tmpAttr = GaltaNorDAOFactory
				.getBusinessAttributeDAO().load(id);
		// append a counter until the id is not taken
		int i = 1;
		while (tmpAttr != null) {
			tmpAttr = GaltaNorDAOFactory
					.getBusinessAttributeDAO().load(id + ++i);
		}

		// i stays 1 only when the base id is free. If the base id and id+"2" are both taken, the
		// loop stops at id+"3" with i = 3.
		id = (i == 1) ? id : id + i;
		newAttr.setId(id);
		newAttr.setName(attrName);
		newAttr.setAlias(attrAlias);

		// The source field is looked up by the attribute alias in the table given by
		// "parent_related_id". The field's id goes into the "^C_<id>^" expression, and its data
		// type is copied.
		String tableId = node.getData("parent_related_id");
		BasicField field = GaltaNorDAOFactory
				.getBasicFieldDAO().getByAlias(tableId, attrAlias);
		newAttr.setExpressionText("^C_" + field.getId() + "^");
		newAttr.setDataType(field.getDataType());

		newAttr.setDataFormat(null);
		newAttr.setCondition(null);
		newAttr.setIsInGroup(TakePartInGroup.AUTO);
		newAttr.setIsBuildSql(true);

		newAttr.setObject(bizObj);
		newAttr.setDataSource(bizObj.getDataSource());
		newAttr.setTheme(bizObj.getTheme());

		GaltaNorDAOFactory.getBusinessAttributeDAO().save(newAttr);

		attrs.add(newAttr);

		GaltaNorDAOFactory.getBusinessObjectDAO().update(bizObj);

		return newAttr.getId();
	}

	private ValueType getFieldDataType(DictNode node) {

		ValueType result = null;

		// A missing or unknown type makes toUpperCase or valueOf throw. The error is logged and
		// null is returned, so the field is saved without a data type.
		String type = node.getData("field_data_type");
		try {
			result = ValueType.valueOf(type.toUpperCase());
		} catch (Exception e) {
			log.error(e);
		}

		return result;
	}

	/**
	 * Runs only after all the tree updates, so clients reload the changed catalog.
	 */
	private void doRefresh() {
		ConfigClientService.getInstance().clearCache();
	}

}
