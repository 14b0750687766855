/*
 * Expression item for a subquery, identified by query id. The query is fetched lazily once and
 * cached; its own expression's SQL becomes this item's SQL, wrapped in parentheses and typed as a
 * subquery, and its view id becomes this item's business view id.
 */
package com.galtanor.expression;

import com.galtanor.expression.ast.SubQueryNode;
import com.galtanor.metadata.AbstractQuery;
import com.galtanor.metadata.SQLPart;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.SQLPartType;

/**
 * 子查询表达式项,按当前查询内容生成sql并以括号包裹
 */
public class SubQueryItem implements IExpressionItem {
	private AbstractQuery query;
	private String queryId;

	public String getQueryId() {
		return queryId;
	}

	@SuppressWarnings("unused")
	private SubQueryItem() {
		
	}

	public SubQueryItem(String queryId) {
		this.queryId = queryId;
	}
	public SubQueryItem(SubQueryNode node) {
		this.queryId = node.getSubQueryId();
	}

	public AbstractQuery getQuery() {
		if (query == null) {
			query = MetaDataRuntimeContext.getInstance()
					.searchQuery(queryId);
		}
		return query;
	}

	public SQLPart getSQLPart() {
		SQLPart rtn = getQuery().getExpression().getSQLPart();
		// For select a from t the result is (select a from t).
		rtn.setSqlStr("(" + rtn.getSqlStr() + ")");
		rtn.setType(SQLPartType.SQLSUBQUERY);
		return rtn;
	}

	public String getBusinessViewId() {
		// Called to load and cache the query before its view id is read.
		getQuery();
		return query == null ? null : query.getViewId();
	}
}
