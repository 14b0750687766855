package com.galtanor.expression;

import com.galtanor.metadata.SQLPart;

/**
 * 表达式项,返回对应的sql片段和所属业务视图
 */
public interface IExpressionItem {
    public SQLPart getSQLPart();

    public String toString();

    /**
     * May return null when the item belongs to no business view.
     */
    public String getBusinessViewId();
}
