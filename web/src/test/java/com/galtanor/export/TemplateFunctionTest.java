package com.galtanor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.Test;

public class TemplateFunctionTest {

	@Test
	public void resolvesUserAndTimeFunctionsOfAReport() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		assertEquals("admin", s.call("ClientReportService", "getFunctionValue", clientId, "CurrentUserName()"));
		assertEquals("系统管理员", s.call("ClientReportService", "getFunctionValue", clientId, " currentUserAlias()"));
		assertEquals("新报表", s.call("ClientReportService", "getFunctionValue", clientId, "CurrentReportName()"));
		assertTrue(s.call("ClientReportService", "getFunctionValue", clientId, "CurrentTime()").toString().matches("20\\d\\d-\\d{1,2}-\\d{1,2} \\d\\d:\\d\\d:\\d\\d "));
		assertEquals("null", s.rpc("ClientReportService", "getFunctionValue", clientId, "GetParamValue('无此参数')").get("result").toString());
		assertEquals("nosuchfunc()", s.call("ClientReportService", "getFunctionValue", clientId, " NoSuchFunc() "));
		JSONObject error = s.rpc("ClientReportService", "getFunctionValue", "", "CurrentReportName");
		assertEquals("REPORT_NOT_EXIST", error.getString("retCode"));
	}
}
