/*
 * Methods differ by their first argument. Most take the clientId of a report opened with openQuery
 * and released with closeQuery. executeQueryReportData, executeQueryReportDataWithParams and
 * getReportDataWS2 take a queryId instead, and getReportFieldsById takes a report id.
 */
package com.galtanor.client.simplereport;

import java.util.ArrayList;
import java.util.List;

import bof.sdk.service.simplereport.ParamBean;

import com.galtanor.querydata.CellData;
import com.galtanor.report.ReportField;
import com.galtanor.repository.Parameter;

/**
 * 外部系统以 Web Service 方式集成时使用的报表接口。
 */
public interface ISimpleReportWebService {

	ClientReportView openQuery(String queryId);

	void closeQuery(String clientId);

	/**
	 * Takes both the real value and the text to display for it.
	 */
	boolean setParamValue(String clientId, String paramId, String paramValue, String paramDisplayValue);

	Object[] executeQueryReportData(String queryId);

	Object[] executeQueryReportDataWithParams(String queryId, ArrayList<SimpleParamInfo> params);

	List<List<CellData>> getReportDataWS(String clientId, int pageNum);

	List<List<CellData>> getReportDataWS2(String queryId, List<ParamBean> params);

	List<ReportField> getReportFieldsById(String reportId);

	ArrayList<Parameter> getParameterListWS(String clientId);

	ArrayList<ArrayList<String>> getParamStandbyValueWS(String clientId, String paramId);

	ArrayList<String> getParamDefaultValueWS(String clientId, String paramId);

	ArrayList<ArrayList<String>> getParamRootValueWS(String clientId, String paramId);

	ArrayList<ArrayList<String>> getParamChildValueWS(String clientId, String paramId, String parentField, String parentId);
}
