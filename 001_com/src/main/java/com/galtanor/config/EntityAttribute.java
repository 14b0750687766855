package com.galtanor.config;

/**
 * 界面配置项（框架配置文件 galtanor 元素下 UIConfig 列表的一项）：名称与取值。
 */
public class EntityAttribute {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
