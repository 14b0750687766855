/*
 * Contract for one item of an expression: it yields its SQL fragment and the business view it
 * belongs to. The default methods build a one-item Expression from the item, for display and for
 * saving it as an XML item node with its expression text.
 */
package com.galtanor.expression;

import com.galtanor.metadata.SQLPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 表达式项,返回对应的sql片段和所属业务视图
 */
public interface IExpressionItem {
    public SQLPart getSQLPart();

    public String toString();

    public String getBusinessViewId();

    /**
     * 用于显示的表达式: 仅含本项的表达式
     */
    public default Expression getSkinExpression() {
        // The expression text starts empty and holds only this item.
        Expression rtn = new Expression("", getBusinessViewId());
        rtn.addExpressionItem(this);
        return rtn;
    }

    /**
     * 本项的xml节点, 记录其表达式文本
     */
    public default Element getXmlNode(Document doc) {
        Element rtn = doc.createElement("item");
        rtn.setAttribute("expr-text", getSkinExpression().getExpressionText());
        return rtn;
    }
}
