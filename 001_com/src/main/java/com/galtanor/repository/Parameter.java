/*
 * Describes a parameter: its value type, how its default, stand-by and root values are given,
 * which input component and settings it uses, and which data source it draws on. The default,
 * stand-by and root values each come as a pair: an expression type that says how to read the
 * value, and the value text. Besides the stored definition, it carries a runtime value and display
 * text, which only setValue changes, always together. checkCombinPara inspects the stand-by text
 * to tell whether the candidates are built from other parameters.
 */
package com.galtanor.repository;

import bof.param.IParameter;
import bof.repository.IResource;
import bof.util.ValueType;
import com.galtanor.util.ComponentType;
import com.galtanor.util.DropDownTreeExtendType;
import com.galtanor.util.ParamExprType;

/**
 * 参数定义
 */
public class Parameter implements IResource, IParameter {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType type;
	/**
	 * defaultType says how to read defaultValue; the two are set independently, so callers must
	 * keep them consistent.
	 */
	private ParamExprType defaultType;
	private String defaultValue;
	/**
	 * Stand-by (candidate) values use the same type-plus-text pattern; checkCombinPara looks for
	 * ^P_ markers in standByValue.
	 */
	private ParamExprType standByType;
	private String standByValue;
	private boolean display;
	private boolean manual;
	private boolean multSelect;
	private ComponentType componentType;
	private String componentDefine;
	/**
	 * Root setting, again given as an expression type plus text, like the default.
	 */
	private ParamExprType rootType;
	private String rootValue;
	private DropDownTreeExtendType treeExtType;
	private boolean checkedInStandby;
	private DataSource dataSource;
	/**
	 * Runtime value and its display text, unlike the definition fields above; only setValue writes
	 * them.
	 */
	private String value;
	private String displayValue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ParamExprType getStandByType() {
		return standByType;
	}

	public void setStandByType(ParamExprType standByType) {
		this.standByType = standByType;
	}

	public String getStandByValue() {
		return standByValue;
	}

	public void setStandByValue(String standByValue) {
		this.standByValue = standByValue;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public boolean isMultSelect() {
		return multSelect;
	}

	public void setMultSelect(boolean multSelect) {
		this.multSelect = multSelect;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public ParamExprType getRootType() {
		return rootType;
	}

	public void setRootType(ParamExprType rootType) {
		this.rootType = rootType;
	}

	public String getRootValue() {
		return rootValue;
	}

	public void setRootValue(String rootValue) {
		this.rootValue = rootValue;
	}

	public DropDownTreeExtendType getTreeExtType() {
		return treeExtType;
	}

	public void setTreeExtType(DropDownTreeExtendType treeExtType) {
		this.treeExtType = treeExtType;
	}

	public boolean getCheckedInStandby() {
		return checkedInStandby;
	}

	public void setCheckedInStandby(boolean checkedInStandby) {
		this.checkedInStandby = checkedInStandby;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 是否组合参数：备选值由其他参数（^P_..^）组合而成
	 */
	public boolean checkCombinPara() {
		// indexOf finds ^P_ anywhere in the text: "^P_AREA^,X" gives 0 and returns true, "A,B"
		// gives -1 and returns false, and null returns false without searching.
		return standByValue != null && standByValue.indexOf("^P_") >= 0;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	/**
	 * Both fields are set in one call so the value and its display text stay paired; there is no
	 * single-argument setter for either.
	 */
	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}
}
