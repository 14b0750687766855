/*
 * Holds settings that callers read back through getters: a list of grid data filter names, a list
 * of entity attributes used as UI configuration, a busy-period check flag and a default dialog
 * title.
 */
package bof.oltp;

import com.galtanor.config.EntityAttribute;

import java.util.List;

public class GaltaNorConfiguration {
	
	private List<String> gridDataFilterChain;
	private List<EntityAttribute> uiConfig;
	/**
	 * Starts as false, and the title starts empty, so both have a value before any setter runs;
	 * the two lists stay null until set.
	 */
	private boolean checkBusyPeriod = false;
	private String defaultDialogTitle = "";

	/**
	 * 返回客户端Grid数据异常过滤器
	 */
	public List<String> getGridDataFilterChain() {
		return gridDataFilterChain;
	}

	/**
	 * 设置Grid包含的数据异常过滤器
	 * 
	 * @param gridDataFilterChain
	 *            异常过滤器列表
	 */
	public void setGridDataFilterChain(List<String> gridDataFilterChain) {
		this.gridDataFilterChain = gridDataFilterChain;
	}

	/**
	 * 返回配置列表
	 */
	public List<EntityAttribute> getUIConfig() {
		return uiConfig;
	}

	/**
	 * 设置配置列表
	 */
	public void setUIConfig(List<EntityAttribute> uiconfigs) {
		this.uiConfig = uiconfigs;
	}

	public boolean getCheckBusyPeriod() {
		return this.checkBusyPeriod;
	}

	/**
	 * Only the text "true", in any letter case, sets the flag. Null, empty or any other text
	 * clears it.
	 */
	public void setCheckBusyPeriod(String value) {
		this.checkBusyPeriod = "true".equalsIgnoreCase(value);
	}
	
	public String getDefaultDialogTitle() {
		return defaultDialogTitle;
	}

	public void setDefaultDialogTitle(String defaultDialogTitle) {
		this.defaultDialogTitle = defaultDialogTitle;
	}

}
