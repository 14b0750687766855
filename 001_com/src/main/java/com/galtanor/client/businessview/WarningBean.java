/*
 * Copies the id, name, expression text and format out of a WarningBO when it is constructed, so
 * later changes to that WarningBO do not show here. There are no setters.
 */
package com.galtanor.client.businessview;

import com.galtanor.metadata.WarningBO;

/**
 * 交给客户端的业务视图预警：ID、名称、条件表达式和格式（JSON）。
 */
public class WarningBean {
	private String id;
	private String name;
	private String expression;
	private String format;

	/**
	 * warning must not be null, because each field is read from it directly.
	 */
	public WarningBean(WarningBO warning) {
		this.id = warning.getId();
		this.name = warning.getName();
		this.expression = warning.getExpressionText();
		this.format = warning.getFormat();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * 格式JSON：{columns:{键:{id:字段ID}…}, backColor, frontColor, fontStyle, fontSize}，columns 为空时作用于整行。
	 */
	public String getFormat() {
		return format;
	}
}
