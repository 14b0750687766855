/*
 * Turns a business view Expression and a report's BusinessViewState into executable SQL strings.
 * getSQL wraps the view SQL as a derived table under a generated alias, adds the state's filter
 * and transmitted-row condition through where, then selects the output columns with optional
 * aggregates, group by and order by. The other entry points give the raw SQL, a select of all
 * columns, a one-row aggregate, or the full text with prepare and cleanup statements, which is the
 * only one that pushes parameter values in before reading the SQL.
 */
package com.galtanor.metadata;

import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.InnerParamProxy;
import com.galtanor.expression.ParamIgnoreAreaItem;
import com.galtanor.expression.ParamValue;
import com.galtanor.report.BusinessViewState;
import com.galtanor.report.OrderBy;
import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;
import com.galtanor.report.SubtotalFieldDefine;
import com.galtanor.util.AggregateMethod;
import com.galtanor.util.SessionUUIDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 由业务视图的表达式和报表的查询状态生成要执行的SQL. 视图结果(表达式的SQL)的列名为输出字段的临时ID, 外层查询按报表的输出字段、
 * 过滤条件、聚合与排序从中选取.
 */
public class SQLBuilder {
	private SQLBuilder() {
	}

	/**
	 * 把查询状态中的参数值交给表达式项: 值按输出参数ID保存, 也以其引用的参数ID提供
	 */
	public static void setParametersValue(IExpressionItem item, BusinessViewState state) {
		if (item == null) {
			return;
		}
		// Values are put into a new map, so the additions below leave the state's own map
		// unchanged.
		Map<String, ParamValue> values = new HashMap<String, ParamValue>();
		if (state.getParamValues() != null) {
			values.putAll(state.getParamValues());
		}
		if (state.getOutputParameters() != null) {
			for (OutputParameter op : state.getOutputParameters()) {
				ParamValue value = values.get(op.getId());
				for (String child : op.getChildren()) {
					// A value is passed on under each referenced parameter id unless that id
					// already has its own; with {OutputParameter.V.r: a} and children [r], r also
					// maps to a, but an existing r keeps its value.
					if (value != null && !values.containsKey(child)) {
						values.put(child, value);
					}
				}
			}
		}
		if (item instanceof Expression) {
			((Expression) item).setParametersValue(values);
		} else if (item instanceof InnerParamProxy) {
			((InnerParamProxy) item).setParametersValue(values);
		} else if (item instanceof ParamIgnoreAreaItem) {
			((ParamIgnoreAreaItem) item).getExpression().setParametersValue(values);
		}
	}

	private static String alias(Expression expr) {
		return SessionUUIDGenerator.buildTableTempID(String.valueOf(expr.getBusinessViewId()));
	}

	private static String where(BusinessViewState state) {
		String sql = "";
		if (state.getSimpleFilter() != null) {
			Expression filter = state.getSimpleFilter().getExpression(state.getDbType());
			sql = filter == null ? "" : filter.toString().trim();
		}
		// 报表间传递选中行: 只取关联字段的值在临时表中的行
		if (state.getTransmitTempTableName() != null && state.getTransmitRelatedField() != null) {
			String in = state.getTransmitRelatedField().getTempId() + " in (select col1 from " + state.getTransmitTempTableName() + ")";
			// With both present the filter is parenthesised so its own or-terms stay apart from
			// the in test: "(a or b) and T in (select col1 from X)".
			sql = sql.length() == 0 ? in : "(" + sql + ") and " + in;
		}
		return sql.length() == 0 ? "" : " where " + sql;
	}

	private static String aggregate(AggregateMethod m, String column) {
		// A null or NULL method returns the column unchanged; otherwise a method named X gives
		// "x(col)", and DISTINCT_COUNT gives "count(distinct col)".
		if (m == null || m == AggregateMethod.NULL) {
			return column;
		}
		return (m == AggregateMethod.DISTINCT_COUNT ? "count(distinct " : m.name().toLowerCase() + "(") + column + ")";
	}

	/**
	 * select 输出字段(按输出顺序, 以临时ID为别名) from (视图SQL) 别名 where 过滤 group by 非聚合字段 order by 排序; 指定了取唯一值的字段时,
	 * 只取该字段的不同值
	 */
	public static String getSQL(Expression expr, BusinessViewState state) {
		String inner = expr.getSQLPart().getSqlStr();
		// 存储过程视图的表达式是过程调用(见ProcedureQuery), 不能作子查询, 按调用执行
		if (inner.trim().regionMatches(true, 0, "call ", 0, 5)) {
			return inner.trim();
		}
		String from = " from (" + inner + ") " + alias(expr) + where(state);
		ReportField distinct = state.getDistinctField();
		// A distinct field short-circuits the normal select: output fields, aggregation and the
		// state's ordering are ignored, and the result is sorted by that column.
		if (distinct != null) {
			// 原生SQL的列没有临时ID别名, 按列名取
			String column = state.isRawSQL() ? distinct.getName() : SessionUUIDGenerator.buildFieldTempID(distinct.getId());
			return "select distinct " + column + from + " order by " + column;
		}
		StringBuilder select = new StringBuilder("select ");
		List<String> groupBy = new ArrayList<String>();
		boolean aggregated = false;
		List<ReportField> fields = state.getOutputFields();
		for (int i = 0; i < fields.size(); i++) {
			ReportField field = fields.get(i);
			String column = SessionUUIDGenerator.buildFieldTempID(field.getId());
			AggregateMethod m = field.getAggregateMethod();
			// Plain columns are collected for group by, and every column is aliased to its own
			// temp id, so outer names match the inner ones.
			if (m == null || m == AggregateMethod.NULL) {
				groupBy.add(column);
			} else {
				aggregated = true;
			}
			select.append(i > 0 ? ", " : "").append(aggregate(m, column)).append(" as ").append(column);
		}
		StringBuilder sql = select.append(from);
		// Group by is added only when at least one column is aggregated and at least one is not;
		// an all-aggregate select gives one row without it.
		if (aggregated && !groupBy.isEmpty()) {
			sql.append(" group by ");
			for (int i = 0; i < groupBy.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(groupBy.get(i));
			}
		}
		String orderBy = "";
		if (state.getOrderBys() != null) {
			for (OrderBy order : state.getOrderBys()) {
				// Order entries of any other type are skipped; the first kept entry opens the
				// clause and later ones are comma-joined.
				if (order.getOrderByType() == OrderByType.ASC || order.getOrderByType() == OrderByType.DESC) {
					orderBy += (orderBy.length() > 0 ? ", " : " order by ") + SessionUUIDGenerator.buildFieldTempID(order.getFieldId()) + " " + order.getOrderByType().name();
				}
			}
		}
		return sql.append(orderBy).toString();
	}

	/**
	 * 原生SQL: 用户的SQL, 只填入参数等引用
	 */
	public static String getRawSQL(Expression expr, BusinessViewState state) {
		return expr.getSQLPart().getSqlStr();
	}

	/**
	 * 视图结果的全部字段
	 */
	public static String getSQLFromAllFields(Expression expr, BusinessViewState state, boolean withParams) {
		return "select * from (" + expr.getSQLPart().getSqlStr() + ") " + alias(expr);
	}

	/**
	 * 一行汇总: 按输出顺序每个字段一列, 有聚合方式的字段取其聚合值, 其余为常量空串
	 */
	public static String getAggregateSQL(Expression expr, BusinessViewState state) {
		StringBuilder sql = new StringBuilder("select ");
		List<ReportField> fields = state.getOutputFields();
		for (int i = 0; i < fields.size(); i++) {
			ReportField field = fields.get(i);
			String column = SessionUUIDGenerator.buildFieldTempID(field.getId());
			AggregateMethod m = null;
			// If several subtotal definitions match the field id, the last one with a non-null
			// type wins.
			for (SubtotalFieldDefine define : state.getSubtotal().getYAxis()) {
				if (define.getType() != null && define.getId().equals(field.getId())) {
					m = define.getType();
				}
			}
			// 不汇总的列取常量, 以"''"为标签, 结果中成为空值
			sql.append(i > 0 ? ", " : "").append(m == null || m == AggregateMethod.NULL ? "'' as \"''\"" : aggregate(m, column) + " as " + column);
		}
		return sql.append(" from (").append(expr.getSQLPart().getSqlStr()).append(") ").append(alias(expr)).append(where(state)).toString();
	}

	/**
	 * 带参数值的完整SQL(含准备和清理语句), 用作结果缓存的键
	 */
	public static String getFullRawSQL(Expression expr, BusinessViewState state) {
		setParametersValue(expr, state);
		SQLPart part = expr.getSQLPart();
		return part.getPrepareSqlStr() + "\n" + part.getSqlStr() + "\n" + part.getCleanupSqlStr();
	}
}
