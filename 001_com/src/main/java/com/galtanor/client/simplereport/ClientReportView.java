/*
 * Mutable bean assembled for a report opened on the client. clientId names the report held in the
 * session, and the other properties describe paging, ordering, warnings, headers, charts and
 * parameter layout. Apart from reportBean, object properties are null and numbers are zero until a
 * setter is called.
 */
package com.galtanor.client.simplereport;

import java.util.List;

import com.galtanor.client.businessview.WarningBean;
import com.galtanor.report.Chart;

/**
 * 打开的报表交给客户端的视图：会话中报表的 clientId、参数面板、分页、排序、预警、多表头、图表和参数布局。
 */
public class ClientReportView {
	private String clientId;
	private String parameterPanelId;
	private boolean parameterPanelDisable;
	private int rowsPerPage;
	private int retrieveCountSettingValue;
	/**
	 * Created eagerly, so getReportBean does not return null before setReportBean is called.
	 * Calling setReportBean replaces this default instance.
	 */
	private ClientReportBean reportBean = new ClientReportBean();
	private String orderBys;
	private List<WarningBean> warnings;
	/**
	 * multiHeaders and orderBys are passed through as strings, and this class does not parse them.
	 */
	private String multiHeaders;
	private List<Chart> charts;
	private String paramLayout;
	private boolean isEnabledCache;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getParameterPanelId() {
		return parameterPanelId;
	}

	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public boolean isParameterPanelDisable() {
		return parameterPanelDisable;
	}

	public void setParameterPanelDisable(boolean parameterPanelDisable) {
		this.parameterPanelDisable = parameterPanelDisable;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public int getRetrieveCountSettingValue() {
		return retrieveCountSettingValue;
	}

	public void setRetrieveCountSettingValue(int retrieveCountSettingValue) {
		this.retrieveCountSettingValue = retrieveCountSettingValue;
	}

	public ClientReportBean getReportBean() {
		return reportBean;
	}

	public void setReportBean(ClientReportBean reportBean) {
		this.reportBean = reportBean;
	}

	public String getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(String orderBys) {
		this.orderBys = orderBys;
	}

	public List<WarningBean> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<WarningBean> warnings) {
		this.warnings = warnings;
	}

	public String getMultiHeaders() {
		return multiHeaders;
	}

	public void setMultiHeaders(String multiHeaders) {
		this.multiHeaders = multiHeaders;
	}

	public List<Chart> getCharts() {
		return charts;
	}

	public void setCharts(List<Chart> charts) {
		this.charts = charts;
	}

	public String getParamLayout() {
		return paramLayout;
	}

	public void setParamLayout(String paramLayout) {
		this.paramLayout = paramLayout;
	}

	/**
	 * The accessors are named getIsEnabledCache and setIsEnabledCache, so JavaBeans introspection
	 * sees a property named isEnabledCache, not enabledCache.
	 */
	public boolean getIsEnabledCache() {
		return isEnabledCache;
	}

	public void setIsEnabledCache(boolean isEnabledCache) {
		this.isEnabledCache = isEnabledCache;
	}
}
