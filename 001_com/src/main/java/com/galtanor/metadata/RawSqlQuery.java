/*
 * Keeps user-written SQL text for a business view and turns it into an Expression of reference
 * items. Null text is stored as an empty string, and setExpressionText calls changed() after each
 * edit.
 */
package com.galtanor.metadata;

import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.RAWSQLQueryItem;
import com.galtanor.util.QueryType;

import org.w3c.dom.Element;

/**
 * 原生SQL查询: SQL原样执行, 只替换引用标记; 可通过^T_视图ID^嵌入其它原生SQL业务视图
 */
public class RawSqlQuery extends AbstractQuery {
	private String text;

	public RawSqlQuery(BusinessViewBO view, String id, String text) {
		super(view, id);
		this.text = text == null ? "" : text;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.RAWSQL;
	}

	@Override
	public String getExpressionText() {
		return text;
	}

	public void setExpressionText(String text) {
		this.text = text == null ? "" : text;
		changed();
	}

	@Override
	protected Expression buildExpression() {
		return new Expression(text, viewId);
	}

	/**
	 * 替换各引用后的SQL
	 */
	public String getParsedExpressionText() {
		// Goes through the inherited getExpression rather than building a new Expression, and
		// returns the SQL string of its part.
		return getExpression().getSQLPart().getSqlStr();
	}

	/**
	 * 预览SQL: 嵌入的原生SQL视图展开deep层, 其余引用保持标记
	 */
	public String getPreviewSql(int deep) {
		StringBuilder buf = new StringBuilder();
		for (IExpressionItem item : new Expression(text, viewId).getExpressionItems()) {
			// Only embedded raw SQL query items are expanded, each with one less depth, so deep 0
			// keeps every mark and deep 2 expands two nested levels; null items are skipped.
			if (item instanceof RAWSQLQueryItem && deep > 0) {
				buf.append(((RAWSQLQueryItem) item).getPreviewSql(deep - 1));
			} else if (item != null) {
				buf.append(item.getSkinExpression().getExpressionText());
			}
		}
		return buf.toString();
	}

	@Override
	protected void loadXml(Element node) {
		text = childText(node, "text");
	}

	@Override
	protected void saveXml(Element node) {
		addChildText(node, "text", text);
	}
}
