/*
 * Adds catalog tree nodes for saved business views, with one child node per output field, and for
 * simple reports. All nodes are created through the catalog tree module held by GaltaNorModule.
 */
package com.galtanor.catalogtree;

import bof.catalogtree.ICatalogTreeModule;
import bof.oltp.GaltaNorModule;

import com.galtanor.repository.BusinessView;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.Report;
import com.galtanor.util.CatalogElementType;

/**
 * 为保存的业务视图和报表建立目录树节点。
 */
public class GaltaNorCatalogTreeHelper {

	private static final GaltaNorCatalogTreeHelper instance = new GaltaNorCatalogTreeHelper();

	public static GaltaNorCatalogTreeHelper getInstance() {
		return instance;
	}

	/**
	 * 视图节点（给定类型）及其每个输出字段的 BUSINESS_VIEW_FIELD 子节点，子节点按字段顺序排列
	 */
	public void createBusinessView(String parentNodeId, BusinessView view, CatalogElementType type) {
		ICatalogTreeModule tree = GaltaNorModule.getInstance().getCatalogTreeModule();
		// The view node must exist first, because the field nodes use the view id as their parent
		// node id.
		tree.createResourceNode(parentNodeId, view, type.name());
		int order = 0;
		for (BusinessViewOutputField field : view.getFields()) {
			// The order counts up from 0 in the view's field-list order, so the first field gets
			// 0.
			tree.createResourceNode(view.getId(), field, CatalogElementType.BUSINESS_VIEW_FIELD.name(), order++);
		}
	}

	public void createSimpleReport(String parentNodeId, Report report) {
		GaltaNorModule.getInstance().getCatalogTreeModule()
				.createResourceNode(parentNodeId, report, CatalogElementType.SIMPLE_REPORT.name());
	}
}
