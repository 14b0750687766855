/*
 * Stores a report parameter's own state as attributes on its param element: id, optional ref-id,
 * alias, value and display value. Everything else comes from the matching output parameter of the
 * owner's business view. getReferencedParameter is the single lookup: it uses ref-id when that
 * attribute exists and the id otherwise, and searches the view's output parameters linearly on
 * every call. Each delegating getter has a fixed answer when no match is found: null for objects,
 * false for the manual, multi-select and standby flags, true for isDisplay, and the id itself for
 * getName.
 */
package com.galtanor.report;

import bof.param.IParameter;
import bof.util.JSONFields;
import bof.util.StringUtil;

import bof.util.ValueType;

import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.Parameter;
import com.galtanor.util.ComponentType;
import com.galtanor.util.DropDownTreeExtendType;
import com.galtanor.util.ParamExprType;

import org.w3c.dom.Element;

/**
 * 报表参数：保存在报表XML的params下的param节点，记录参数的当前值与显示值，
 * 对应业务视图的一个输出参数，参数的定义取自该输出参数
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "value", "displayValue", "display", "manual", "multSelect", "componentType", "componentDefine" })
public class ReportParameterBO extends Parameter implements IParameter {
	private static final long serialVersionUID = 1L;
	private static final String ATTR_ID = "id";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_REF_ID = "ref-id";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_DISPLAY_VALUE = "display-value";

	// The param element holding this parameter's attributes; every setter writes to it directly.
	public Element elem;
	private final SimpleReportBO owner;

	public ReportParameterBO(Element elem, SimpleReportBO owner) {
		this.elem = elem;
		this.owner = owner;
	}

	public String getId() {
		return elem.getAttribute(ATTR_ID);
	}

	public void setId(String id) {
		elem.setAttribute(ATTR_ID, id);
	}

	/**
	 * 设置参数id与其对应的业务视图输出参数id（两者不同时使用）
	 */
	public void setFixedId(String id, String outputParamId) {
		elem.setAttribute(ATTR_ID, id);
		elem.setAttribute(ATTR_REF_ID, outputParamId);
	}

	public String getName() {
		Parameter param = getReferencedParameter();
		// With no matching output parameter the name falls back to the id, so the parameter still
		// has a name to show.
		return param == null ? getId() : param.getName();
	}

	public String getDesc() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getDesc();
	}

	public ValueType getType() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getType();
	}

	public ParamExprType getDefaultType() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getDefaultType();
	}

	public String getDefaultValue() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getDefaultValue();
	}

	public ParamExprType getStandByType() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getStandByType();
	}

	public String getStandByValue() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getStandByValue();
	}

	public boolean isManual() {
		Parameter param = getReferencedParameter();
		return param != null && param.isManual();
	}

	public boolean isMultSelect() {
		Parameter param = getReferencedParameter();
		return param != null && param.isMultSelect();
	}

	public ComponentType getComponentType() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getComponentType();
	}

	public String getComponentDefine() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getComponentDefine();
	}

	public ParamExprType getRootType() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getRootType();
	}

	public String getRootValue() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getRootValue();
	}

	public DropDownTreeExtendType getTreeExtType() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getTreeExtType();
	}

	public boolean getCheckedInStandby() {
		Parameter param = getReferencedParameter();
		return param != null && param.getCheckedInStandby();
	}

	public DataSource getDataSource() {
		Parameter param = getReferencedParameter();
		return param == null ? null : param.getDataSource();
	}

	public String getAlias() {
		String alias = elem.getAttribute(ATTR_ALIAS);
		// Through the DOM an absent alias attribute reads as an empty string, so both absent and
		// empty fall back to the referenced alias.
		if (StringUtil.isNullOrEmpty(alias)) {
			Parameter param = getReferencedParameter();
			if (param != null) {
				return param.getAlias();
			}
		}
		return alias;
	}

	public void setAlias(String alias) {
		// Storing "" for null keeps the attribute present but empty, which getAlias treats the
		// same as unset.
		elem.setAttribute(ATTR_ALIAS, alias == null ? "" : alias);
	}

	public String getValue() {
		// hasAttribute is checked because getAttribute returns "" for a missing attribute; this
		// keeps "no value" (null) distinct from an empty value.
		return elem.hasAttribute(ATTR_VALUE) ? elem.getAttribute(ATTR_VALUE) : null;
	}

	public void setValue(String value) {
		if (value == null) {
			// Removing the attribute rather than storing "" is what makes getValue return null and
			// hasValue return false afterwards.
			elem.removeAttribute(ATTR_VALUE);
		} else {
			elem.setAttribute(ATTR_VALUE, value);
		}
	}

	public String getDisplayValue() {
		return elem.hasAttribute(ATTR_DISPLAY_VALUE) ? elem.getAttribute(ATTR_DISPLAY_VALUE) : null;
	}

	public void setDisplayValue(String displayValue) {
		if (displayValue == null) {
			elem.removeAttribute(ATTR_DISPLAY_VALUE);
		} else {
			elem.setAttribute(ATTR_DISPLAY_VALUE, displayValue);
		}
	}

	public void setValue(String value, String displayValue) {
		setValue(value);
		setDisplayValue(displayValue);
	}

	// Also true for an empty-string value, since only the presence of the attribute is tested.
	public boolean hasValue() {
		return elem.hasAttribute(ATTR_VALUE);
	}

	public boolean isDisplay() {
		Parameter param = getReferencedParameter();
		// An unresolved parameter counts as displayed, unlike the other flags, which default to
		// false.
		return param == null || param.isDisplay();
	}

	/**
	 * 对应的业务视图输出参数，业务视图中没有时为null
	 */
	public OutputParameter getReferencedParameter() {
		// Example: after setFixedId("p2", "outA") the lookup searches for outA, while a parameter
		// with only id p2 searches for p2.
		String refId = elem.hasAttribute(ATTR_REF_ID) ? elem.getAttribute(ATTR_REF_ID) : getId();
		BusinessViewBO view = owner.getBusinessView();
		if (view == null) {
			return null;
		}
		for (OutputParameter param : view.getOutputParameters()) {
			if (param.getId().equals(refId)) {
				return param;
			}
		}
		return null;
	}
}
