/*
 * Plain holder for one summary column of a subtotal setup: a report field id and its aggregate
 * method. A null method is saved with no type attribute.
 */
package com.galtanor.report;

import com.galtanor.util.AggregateMethod;

/**
 * 分类汇总中一个汇总列（Y轴）：报表字段id与汇总方式
 */
public class SubtotalFieldDefine {
	private String id;
	private AggregateMethod type;

	public SubtotalFieldDefine() {
	}

	public SubtotalFieldDefine(String id, AggregateMethod type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AggregateMethod getType() {
		return type;
	}

	public void setType(AggregateMethod type) {
		this.type = type;
	}
}
