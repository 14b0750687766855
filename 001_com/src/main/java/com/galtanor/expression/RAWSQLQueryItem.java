/*
 * Expression item for a raw SQL query, identified by a business view id. The view's main query is
 * looked up lazily and cached, and supplies both the SQL fragment and the preview SQL. A deleted
 * view leaves the query null, so both outputs fall back to an empty string.
 */
package com.galtanor.expression;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.ast.RAWSQLQueryNode;
import com.galtanor.metadata.AbstractQuery;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.RawSqlQuery;
import com.galtanor.metadata.SQLPart;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.SQLPartType;

/**
 * 对应于{@link RAWSQLQueryNode}的表达式项
 */
public class RAWSQLQueryItem implements IExpressionItem {
    private AbstractQuery query;

    private String bizViewId;

    /**
     * Returns the business view id, which serves as this item's query id.
     */
    public String getQueryId() {
        return bizViewId;
    }

    @SuppressWarnings("unused")
    private RAWSQLQueryItem() {

    }

    public RAWSQLQueryItem(String bizViewId) {
        this.bizViewId = bizViewId;
    }

    public RAWSQLQueryItem(RAWSQLQueryNode node) {
        this.bizViewId = node.getQueryId();
    }

    public AbstractQuery getQuery() {
        // Only a found query is cached; a null result is looked up again on the next call.
        if (query == null) {
            try {
                BusinessViewBO viewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
                if (viewBO != null) {
                    query = viewBO.getMainQuery();
                }
            } catch (BOFException e) {
                // 业务视图已删除时返回null
                if (!e.getErrorCode().equals(GaltaNorErrorCode.BUSINESSVIEW_VIEW_DELETED)) {
                    throw e;
                }

            }
        }
        return query;
    }

    public SQLPart getSQLPart() {
        // Assumes the view's main query is a raw SQL query.
        RawSqlQuery query = (RawSqlQuery) getQuery();
        String expStr = "";
        if (query != null) {
            expStr = query.getParsedExpressionText();
        }

        return new SQLPart(SQLPartType.SQLQUERY, expStr);
    }

    /**
     * The depth argument is passed through unchanged to the query's preview.
     */
    public String getPreviewSql(int deep) {
        RawSqlQuery query = (RawSqlQuery) getQuery();
        String expStr = "";
        if (query != null) {
            expStr = query.getPreviewSql(deep);
        }
        return expStr;
    }

    public String getBusinessViewId() {
        return bizViewId;
    }
}
