/*
 * Parses a scope definition once, in the constructor, into three optional ID lists, and tests
 * reports against them.
 */
package com.galtanor.jump;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import bof.util.StringUtil;

import com.galtanor.report.SimpleReportBO;

/**
 * 跳转规则的适用范围。匹配定义为JSON {datasources:[ID…], businessViews:[ID…], simpleReports:[ID…]}：
 * 报表的ID、所基于的业务视图ID或数据源ID出现在相应列表中时规则适用；三个列表都没有给出时规则适用于所有报表。
 */
public class JumpRuleMatcher {
	private List<String> datasourceIDList;
	private List<String> businessViewIDList;
	private List<String> simpleReportIDList;

	public JumpRuleMatcher(String define) {
		// A null or empty definition leaves all three lists null, so match accepts every report.
		if (!StringUtil.isNullOrEmpty(define)) {
			JSONObject json = new JSONObject(define);
			datasourceIDList = ids(json, "datasources");
			businessViewIDList = ids(json, "businessViews");
			simpleReportIDList = ids(json, "simpleReports");
		}
	}

	private static List<String> ids(JSONObject json, String key) {
		// An absent key gives null, which is not the same as an empty array: an empty list matches
		// nothing, yet it still turns off the match-all case.
		if (!json.has(key)) {
			return null;
		}
		JSONArray array = json.getJSONArray(key);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}

	/**
	 * 规则是否适用于该报表。
	 */
	public boolean match(SimpleReportBO report) {
		if (datasourceIDList == null && businessViewIDList == null && simpleReportIDList == null) {
			return true;
		}
		// The report ID is checked first, then its business view ID, then the view's data source
		// ID, and any hit is enough; e.g. with only datasources ["ds1"], every report on ds1
		// matches. The view is fetched only when the data source list exists and the earlier
		// checks fail.
		return (simpleReportIDList != null && simpleReportIDList.contains(report.getId()))
				|| (businessViewIDList != null && businessViewIDList.contains(report.getBusinessViewId()))
				|| (datasourceIDList != null && datasourceIDList.contains(report.getBusinessView().getDataSourceID()));
	}

	/**
	 * 适用的数据源ID，定义中没有时为null。
	 */
	public List<String> getDatasourceIDList() {
		return datasourceIDList;
	}

	public List<String> getBusinessViewIDList() {
		return businessViewIDList;
	}

	public List<String> getSimpleReportIDList() {
		return simpleReportIDList;
	}
}
