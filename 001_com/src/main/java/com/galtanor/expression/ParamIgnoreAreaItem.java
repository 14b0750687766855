package com.galtanor.expression;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.metadata.SQLPart;
import com.galtanor.util.SQLPartType;

/**
 * 可忽略区域(^[ ... ]^): 区域内的参数没有值时, 整个区域成为" 1 = 1 "
 */
public class ParamIgnoreAreaItem implements IExpressionItem {
	private Expression expression;

	public ParamIgnoreAreaItem(Expression expression) {
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}

	public SQLPart getSQLPart() {
		try {
			return expression.getSQLPart();
		} catch (BOFException e) {
			if (e.getErrorCode() != GaltaNorErrorCode.EXPR_PARAME_NULL_VALUE) {
				throw e;
			}
			return new SQLPart(SQLPartType.SQLSTR, " 1 = 1 ");
		}
	}

	public String getBusinessViewId() {
		return expression.getBusinessViewId();
	}

	@Override
	public String toString() {
		return getSQLPart().getSqlStr();
	}
}
