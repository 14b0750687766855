/*
 * Holds one labelled detail of an operation log with its content type and sort position. The
 * public constructor sets everything except id; the package-private empty one leaves every field
 * at its default.
 */
package bof.repository;

/**
 * 操作日志的一条明细（标签、类型、内容、顺序）
 */
public class OperationLogDetail {
	private String id;
	private String label;
	private OperationLogDetailType type;
	private String value;
	private int order;

	OperationLogDetail() {
	}

	public OperationLogDetail(String label, OperationLogDetailType type, String value, int order) {
		this.label = label;
		this.type = type;
		this.value = value;
		this.order = order;
	}

	public String getLabel() {
		return label;
	}

	public OperationLogDetailType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public int getOrder() {
		return order;
	}
}
