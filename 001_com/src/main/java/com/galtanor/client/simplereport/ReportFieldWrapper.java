/*
 * Pairs a ReportField with its OrderByType. Both are fixed at construction because there are no
 * setters, and either may be null.
 */
package com.galtanor.client.simplereport;

import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;

/**
 * 交给客户端的报表字段及其排序方式。
 */
public class ReportFieldWrapper {
	private ReportField field;
	private OrderByType orderBy;

	public ReportFieldWrapper(ReportField field, OrderByType orderBy) {
		this.field = field;
		this.orderBy = orderBy;
	}

	public ReportField getField() {
		return field;
	}

	public OrderByType getOrderBy() {
		return orderBy;
	}
}
