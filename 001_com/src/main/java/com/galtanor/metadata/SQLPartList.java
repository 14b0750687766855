/*
 * Collects SQL parts in order and concatenates their SQL text, skipping null strings.
 */
package com.galtanor.metadata;

import com.galtanor.util.SQLPartType;

import java.util.ArrayList;

/**
 * SQL片段列表; 未显式设置类型时, 单一类型的片段保留其类型, 混合类型为SQLUnknown
 */
public class SQLPartList extends ArrayList<SQLPart> {
	private static final long serialVersionUID = 1L;

	private SQLPartType type;

	public void setType(SQLPartType type) {
		this.type = type;
	}

	public SQLPartType getType() {
		if (type != null) {
			return type;
		}
		// Without an explicit type, the first part's type is kept while all parts agree; any
		// mismatch, or an empty list, gives SQLUnknown.
		SQLPartType rtn = null;
		for (SQLPart part : this) {
			if (rtn == null) {
				rtn = part.getType();
			} else if (rtn != part.getType()) {
				return SQLPartType.SQLUnknown;
			}
		}
		return rtn == null ? SQLPartType.SQLUnknown : rtn;
	}

	public String getSqlStr() {
		StringBuilder buf = new StringBuilder();
		for (SQLPart part : this) {
			if (part.getSqlStr() != null) {
				buf.append(part.getSqlStr());
			}
		}
		return buf.toString();
	}
}
