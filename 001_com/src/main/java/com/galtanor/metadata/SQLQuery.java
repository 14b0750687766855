/*
 * Builds a visual query's SQL as an Expression made of text items and field, table and nested
 * expression items, from its select fields, a where text and a having text. Tables are not stored:
 * getGraph collects them from the select fields and from the table references of both condition
 * texts, and buildExpression joins them with the graph's join conditions plus each basic table's
 * row permission. Setters replace null text with an empty string and call changed().
 */
package com.galtanor.metadata;

import bof.util.StringUtil;

import com.galtanor.expression.Expression;
import com.galtanor.expression.TextExpressionItem;
import com.galtanor.repository.IField;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.QueryType;
import com.galtanor.util.TakePartInGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 可视化查询: 选择字段、条件(where)和分组条件(having); 表及其关联由字段推出
 */
public class SQLQuery extends AbstractQuery {
	private String themeId;
	/**
	 * The setters map null to an empty string, which buildExpression relies on when it calls
	 * trim().
	 */
	private String wherePartExpressionText = "";
	private String havingPartExpressionText = "";

	public SQLQuery(BusinessViewBO view, String id, String themeId) {
		super(view, id);
		this.themeId = themeId;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.SQL;
	}

	public String getThemeId() {
		return themeId;
	}

	public IField createSelectField(String fieldId) {
		AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		// An unknown field id adds nothing and returns null to the caller.
		if (field != null) {
			addSelectField(field);
		}
		return field;
	}

	public void setSelectFieldInfo(String fieldId, String alias, AggregateMethod aggregateMethod, String format) {
		AbstractFieldBO field = getSelectField(fieldId);
		// Fields that are not already selected are ignored, and changed() is not called for them.
		if (field != null) {
			field.setAlias(alias);
			field.setAggregateMethod(aggregateMethod);
			field.setDataFormat(format);
			changed();
		}
	}

	public String getWherePartExpressionText() {
		return wherePartExpressionText;
	}

	public void setWherePartExpressionText(String text) {
		this.wherePartExpressionText = text == null ? "" : text;
		changed();
	}

	public String getHavingPartExpressionText() {
		return havingPartExpressionText;
	}

	public void setHavingPartExpressionText(String text) {
		this.havingPartExpressionText = text == null ? "" : text;
		changed();
	}

	public TableLinksGraphBO getGraph() {
		Set<String> tableIds = new LinkedHashSet<String>();
		for (AbstractFieldBO f : selectFields) {
			tableIds.addAll(f.getTableIDs());
		}
		tableIds.addAll(new Expression(wherePartExpressionText, viewId).getRelatedTableIDs());
		tableIds.addAll(new Expression(havingPartExpressionText, viewId).getRelatedTableIDs());
		// The set keeps first-seen order, so tables from select fields come first, then where,
		// then having; without a view there is no data source id and so no links.
		return new TableLinksGraphBO(view == null ? null : view.getDataSourceID(), tableIds);
	}

	public List refreshRelationGraph() {
		changed();
		return getGraph().getLinks();
	}

	/**
	 * select 字段 from 表 where 关联条件 and 行权限 and 条件 group by 非聚合字段 having 分组条件
	 */
	@Override
	protected Expression buildExpression() {
		Expression rtn = new Expression("", viewId);
		rtn.addExpressionItem(new TextExpressionItem("select "));
		List<AbstractFieldBO> groupBy = new ArrayList<AbstractFieldBO>();
		boolean aggregate = false;
		for (int i = 0; i < selectFields.size(); i++) {
			AbstractFieldBO f = selectFields.get(i);
			AggregateMethod m = f.getAggregateMethod();
			rtn.addExpressionItem(new TextExpressionItem(i > 0 ? ", " : ""));
			if (m == null || m == AggregateMethod.NULL) {
				rtn.addExpressionItem(f);
				// A non-aggregated field is grouped unless it reports TakePartInGroup.NO; fields
				// that do not implement ITakePartInGroup are always grouped.
				if (!(f instanceof ITakePartInGroup) || ((ITakePartInGroup) f).getIsInGroup() != TakePartInGroup.NO) {
					groupBy.add(f);
				}
			} else {
				aggregate = true;
				// The aggregate wraps the field item between text items, e.g. "count(distinct " +
				// field + ")" or the lower-cased method name followed by "(".
				rtn.addExpressionItem(new TextExpressionItem(m == AggregateMethod.DISTINCT_COUNT ? "count(distinct " : m.name().toLowerCase() + "("));
				rtn.addExpressionItem(f);
				rtn.addExpressionItem(new TextExpressionItem(")"));
			}
			String alias = getColumnAlias(f);
			if (alias != null) {
				rtn.addExpressionItem(new TextExpressionItem(" as " + alias));
			}
		}
		TableLinksGraphBO graph = getGraph();
		// Join conditions come first, then the tables' row permission texts, then the user's where
		// text; each is wrapped in parentheses and joined by and.
		List<String> conditions = new ArrayList<String>(graph.getJoinConditions());
		rtn.addExpressionItem(new TextExpressionItem(" from "));
		boolean first = true;
		for (String tableId : graph.getAllRelatedTableID()) {
			AbstractTable table = MetaDataRuntimeContext.getInstance().searchInnerTable(tableId);
			// Ids that do not resolve to a table are left out of the from list; only the first
			// table added gets no leading comma.
			if (table == null) {
				continue;
			}
			rtn.addExpressionItem(new TextExpressionItem(first ? "" : ", "));
			rtn.addExpressionItem(table);
			first = false;
			if (table instanceof BasicTableBO) {
				Expression perm = ((BasicTableBO) table).getRowPermissionExp();
				// Only non-empty permission texts are added, later parsed as Expressions with this
				// view id like the other conditions.
				if (perm != null && !StringUtil.isNullOrEmpty(perm.getExpressionText())) {
					conditions.add(perm.getExpressionText());
				}
			}
		}
		if (!StringUtil.isNullOrEmpty(wherePartExpressionText.trim())) {
			conditions.add(wherePartExpressionText);
		}
		for (int i = 0; i < conditions.size(); i++) {
			rtn.addExpressionItem(new TextExpressionItem(i == 0 ? " where (" : " and ("));
			rtn.addExpressionItem(new Expression(conditions.get(i), viewId));
			rtn.addExpressionItem(new TextExpressionItem(")"));
		}
		// Group by appears only when there is an aggregate and at least one grouped field.
		if (aggregate && !groupBy.isEmpty()) {
			rtn.addExpressionItem(new TextExpressionItem(" group by "));
			for (int i = 0; i < groupBy.size(); i++) {
				rtn.addExpressionItem(new TextExpressionItem(i > 0 ? ", " : ""));
				rtn.addExpressionItem(groupBy.get(i));
			}
		}
		// The having text is appended as is, without parentheses, and only when it is non-blank.
		if (!StringUtil.isNullOrEmpty(havingPartExpressionText.trim())) {
			rtn.addExpressionItem(new TextExpressionItem(" having "));
			rtn.addExpressionItem(new Expression(havingPartExpressionText, viewId));
		}
		return rtn;
	}

	@Override
	protected void loadXml(Element node) {
		themeId = node.getAttribute("theme-id");
		wherePartExpressionText = childText(node, "where");
		havingPartExpressionText = childText(node, "having");
	}

	@Override
	protected void saveXml(Element node) {
		if (themeId != null) {
			node.setAttribute("theme-id", themeId);
		}
		addChildText(node, "where", wherePartExpressionText);
		addChildText(node, "having", havingPartExpressionText);
	}
}
