/*
 * Immutable pair of a field id and a sort direction with value equality, so lists of them compare
 * by content. toString gives text such as "f1 ASC", which BusinessViewState puts into its cache
 * identity.
 */
package com.galtanor.report;

import java.io.Serializable;

/**
 * 一个字段的排序
 */
public class OrderBy implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fieldId;
	private OrderByType orderByType;

	public OrderBy(String fieldId, OrderByType orderByType) {
		this.fieldId = fieldId;
		this.orderByType = orderByType;
	}

	public String getFieldId() {
		return fieldId;
	}

	public OrderByType getOrderByType() {
		return orderByType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OrderBy)) {
			return false;
		}
		OrderBy other = (OrderBy) obj;
		// The field id is compared null-safely, and the enum is compared by reference.
		return (fieldId == null ? other.fieldId == null : fieldId.equals(other.fieldId)) && orderByType == other.orderByType;
	}

	@Override
	public int hashCode() {
		return (fieldId == null ? 0 : fieldId.hashCode()) * 31 + (orderByType == null ? 0 : orderByType.hashCode());
	}

	@Override
	public String toString() {
		return fieldId + " " + orderByType;
	}
}
