/*
 * Contract for anything that can serve as a table in a FROM clause: an expression item with an ID,
 * a table type, a name, an alias and a description.
 */
package com.galtanor.metadata;

import com.galtanor.expression.IExpressionItem;
import com.galtanor.util.TableType;

/**
 * 可出现在查询FROM子句中的表: 基础表或作为表使用的业务视图
 */
public interface AbstractTable extends IExpressionItem {
	public String getId();

	public TableType getType();

	public String getName();

	public String getAlias();

	public String getDesc();
}
