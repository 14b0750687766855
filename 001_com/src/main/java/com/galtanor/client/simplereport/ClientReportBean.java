/*
 * Mutable bean that carries a report's display data to the client, with a plain getter and setter
 * for most properties. The list properties hold the references they are given and are null until
 * set.
 */
package com.galtanor.client.simplereport;

import java.util.List;

import com.galtanor.report.ReportField;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.report.SubtotalSetting;
import com.galtanor.util.CatalogElementType;

/**
 * 报表的显示数据：名称、所基于的业务视图、字段、参数和客户端配置。
 */
public class ClientReportBean {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String businessViewId;
	/**
	 * Says which kind of catalog element businessViewId refers to.
	 */
	private CatalogElementType businessViewType;
	private String reportType;
	private String layout;
	/**
	 * Starts as an empty string, so a bean whose setter is never called still returns no null.
	 */
	private String clientConfig = "";
	/**
	 * The only property that defaults to true, so automatic refresh is on unless it is set to
	 * false.
	 */
	private boolean autoRefresh = true;
	private SubtotalSetting subtotalSetting;
	private List<ReportField> fields;
	private List<ReportParameterBO> params;
	private List<String> javaQuerySupports;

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

	public String getBusinessViewId() {
		return businessViewId;
	}

	public void setBusinessViewId(String businessViewId) {
		this.businessViewId = businessViewId;
	}

	public CatalogElementType getBusinessViewType() {
		return businessViewType;
	}

	public void setBusinessViewType(CatalogElementType businessViewType) {
		this.businessViewType = businessViewType;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	/**
	 * 客户端配置（JSON），没有时为空串。
	 */
	public String getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(String clientConfig) {
		// Null is stored as the empty string, so setClientConfig(null) followed by
		// getClientConfig() gives "".
		this.clientConfig = clientConfig == null ? "" : clientConfig;
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public SubtotalSetting getSubtotalSetting() {
		return subtotalSetting;
	}

	public void setSubtotalSetting(SubtotalSetting subtotalSetting) {
		this.subtotalSetting = subtotalSetting;
	}

	public List<ReportField> getFields() {
		return fields;
	}

	public void setFields(List<ReportField> fields) {
		// The list is kept as passed, so later changes to the caller's list show through
		// getFields. The same holds for params and javaQuerySupports.
		this.fields = fields;
	}

	public List<ReportParameterBO> getParams() {
		return params;
	}

	public void setParams(List<ReportParameterBO> params) {
		this.params = params;
	}

	public List<String> getJavaQuerySupports() {
		return javaQuerySupports;
	}

	public void setJavaQuerySupports(List<String> javaQuerySupports) {
		this.javaQuerySupports = javaQuerySupports;
	}
}
