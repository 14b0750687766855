/*
 * Gathers a query's table ids and the data source links whose two ends are both among them;
 * SQLQuery uses the links' join conditions to connect its from list.
 */
package com.galtanor.metadata;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.TableLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 查询所涉及的表及数据源中连接这些表的关联
 */
public class TableLinksGraphBO {
	private Set<String> tableIds;
	private List<TableLink> links = new ArrayList<TableLink>();

	public TableLinksGraphBO(String dataSourceId, Collection<String> tableIds) {
		this.tableIds = new LinkedHashSet<String>(tableIds);
		// Links are loaded only when a data source id is given and there are two or more distinct
		// tables; otherwise the list stays empty.
		if (dataSourceId != null && this.tableIds.size() > 1) {
			for (TableLink link : GaltaNorDAOFactory.getTableLinkDAO().getByDataSource(dataSourceId)) {
				if (this.tableIds.contains(link.getSrcTable().getId()) && this.tableIds.contains(link.getDestTable().getId())) {
					links.add(link);
				}
			}
		}
	}

	public Collection<String> getAllRelatedTableID() {
		return tableIds;
	}

	public List<TableLink> getLinks() {
		return links;
	}

	/**
	 * 各关联的连接条件(标记语法): 关联表达式, 未设置时为两端字段相等
	 */
	public List<String> getJoinConditions() {
		List<String> rtn = new ArrayList<String>();
		for (TableLink link : links) {
			String exp = link.getExpression();
			if (exp == null || exp.trim().length() == 0) {
				// A link without its own expression joins on equal fields, so source field f1 and
				// destination field f2 give "^C_f1^ = ^C_f2^".
				exp = "^C_" + link.getSrcField().getId() + "^ = ^C_" + link.getDestField().getId() + "^";
			}
			rtn.add(exp);
		}
		return rtn;
	}
}
