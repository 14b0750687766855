/*
 * Implemented by CalcFieldBO, which answers from its stored record.
 */
package com.galtanor.metadata;

import com.galtanor.util.TakePartInGroup;

/**
 * 由表达式定义的字段是否参与GROUP BY
 */
public interface ITakePartInGroup {
	public TakePartInGroup getIsInGroup();
}
