package com.galtanor.client.simplereport;

import com.galtanor.report.SubtotalSetting;

/**
 * 供二次开发的Java代码调用的报表服务。
 */
public interface ISDKClientReportService {

	/**
	 * 设置报表的小计合计。
	 */
	void updateSubtotalSetting(String clientId, SubtotalSetting setting);
}
