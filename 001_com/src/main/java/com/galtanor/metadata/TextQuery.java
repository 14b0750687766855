/*
 * Holds a user-written SQL query as raw text and turns it into an Expression for execution.
 * buildExpression parses the text with the view id, and only a main query with select fields gets
 * its output statement wrapped in an outer select that lists those fields with their column
 * aliases. The text is read from and written to XML under a "text" child, and it is parsed again
 * for parameter ids on each request.
 */
package com.galtanor.metadata;

import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.TextExpressionItem;
import com.galtanor.util.QueryRelationType;
import com.galtanor.util.QueryType;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * SQL查询: 用户编写的SQL文本(可含引用标记和多条语句); 选择字段为结果列({@link TextFieldBO})
 */
public class TextQuery extends AbstractQuery {
	private String text;

	/**
	 * 不属于视图查询集合的临时查询(如分析参数SQL中引用的参数)
	 */
	public TextQuery(BusinessViewBO view) {
		// The id follows the pattern "Query.<view id>.0" and the text starts empty. The relation
		// is then forced to SUB, so buildExpression never wraps this query.
		this(view, "Query." + view.getId() + ".0", "");
		this.queryRelation = QueryRelationType.SUB;
	}

	public TextQuery(BusinessViewBO view, String id, String text) {
		super(view, id);
		// A null text is stored as empty, so later parsing never sees null.
		this.text = text == null ? "" : text;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.TEXT;
	}

	/**
	 * 用户编写的SQL文本
	 */
	@Override
	public String getExpressionText() {
		return text;
	}

	public void setExpressionText(String text) {
		this.text = text == null ? "" : text;
		changed();
	}

	@Override
	public Set<String> getParameterIDList() {
		// Parses the current text on every call instead of caching, so the ids always match the
		// latest setExpressionText.
		return new Expression(text, viewId).getParameterIDs();
	}

	/**
	 * 主查询把输出语句包装为 select 列 as 临时ID, ... from (输出语句) Q
	 */
	@Override
	protected Expression buildExpression() {
		Expression rtn = new Expression(text, viewId);
		// Sub queries, and main queries with no select fields, get the parsed text unchanged.
		if (queryRelation != QueryRelationType.MAIN || selectFields.isEmpty()) {
			return rtn;
		}
		List<IExpressionItem> items = rtn.getExpressionItems();
		// With several statements, only the item at the output-statement index is replaced by its
		// wrapped form, and the other statements stay as written. The cast requires that item to
		// be an Expression.
		if (rtn.isMutilSql()) {
			items.set(rtn.getOutputSql(), wrap((Expression) items.get(rtn.getOutputSql())));
			return rtn;
		}
		return wrap(rtn);
	}

	private Expression wrap(Expression inner) {
		// Example: fields AMT with alias c1 and NAME without an alias give "select AMT as c1, NAME
		// from (" + inner + ") Q". The inner expression stays a separate item and is not flattened
		// into text.
		Expression rtn = new Expression("", viewId);
		StringBuilder select = new StringBuilder("select ");
		for (int i = 0; i < selectFields.size(); i++) {
			AbstractFieldBO f = selectFields.get(i);
			String alias = getColumnAlias(f);
			select.append(i > 0 ? ", " : "").append(f.getName()).append(alias == null ? "" : " as " + alias);
		}
		rtn.addExpressionItem(new TextExpressionItem(select.append(" from (").toString()));
		rtn.addExpressionItem(inner);
		rtn.addExpressionItem(new TextExpressionItem(") Q"));
		return rtn;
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
