/*
 * Drives report template functions through a WebSession against the running server. The first test
 * resolves the user, report-name and time functions on a sales report. It also checks the answers
 * for an unknown parameter, an unknown function and a missing report. The second test builds a
 * business view whose where clause depends on a manual parameter and shows that export fails until
 * that parameter has a value. It then checks that GetParamValue and a header template resolve to
 * the parameter's display value in the RTF and Excel exports.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.rtf.RTFEditorKit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.junit.Test;

import bof.web.Fixture;
import bof.web.WebSession;

public class TemplateFunctionTest {

	@Test
	public void resolvesUserAndTimeFunctionsOfAReport() throws Exception {
		WebSession s = new WebSession();
		String clientId = s.openSalesReport();
		assertEquals("admin", s.call("ClientReportService", "getFunctionValue", clientId, "CurrentUserName()"));
		// The leading space and lower-case initial show that function names are matched
		// case-insensitively after trimming.
		assertEquals("系统管理员", s.call("ClientReportService", "getFunctionValue", clientId, " currentUserAlias()"));
		assertEquals("新报表", s.call("ClientReportService", "getFunctionValue", clientId, "CurrentReportName()"));
		assertTrue(s.call("ClientReportService", "getFunctionValue", clientId, "CurrentTime()").toString().matches("20\\d\\d-\\d{1,2}-\\d{1,2} \\d\\d:\\d\\d:\\d\\d "));
		// An unknown parameter yields a null result, read here from the raw rpc reply, where it
		// prints as "null".
		assertEquals("null", s.rpc("ClientReportService", "getFunctionValue", clientId, "GetParamValue('无此参数')").get("result").toString());
		// An unknown function is not an error: its text comes back trimmed and lower-cased, so "
		// NoSuchFunc() " gives "nosuchfunc()".
		assertEquals("nosuchfunc()", s.call("ClientReportService", "getFunctionValue", clientId, " NoSuchFunc() "));
		// An empty client id names no open report, so the reply carries retCode REPORT_NOT_EXIST
		// instead of a value.
		JSONObject error = s.rpc("ClientReportService", "getFunctionValue", "", "CurrentReportName");
		assertEquals("REPORT_NOT_EXIST", error.getString("retCode"));
	}

	@Test
	public void resolvesParameterValuesInFunctionsAndExportsTheParameterRows() throws Exception {
		WebSession s = new WebSession();
		s.call("CatalogTreeModule", "importCatalogElements", "DEFAULT_TREENODE", "<catalog><PARAM id='PARAM.region' name='region' "
				+ "alias='地区参数' desc='' order='0' type='STRING' isDisplay='true' mulSelect='false' isManual='true' "
				+ "componentType='TEXTBOX' defaultType='CONST' dsID='DS.sales'></PARAM></catalog>");
		JSONArray created = (JSONArray) s.call("BusinessViewService", "createBusinessView", Fixture.DATA_SOURCE, false);
		String bv = created.getString(0);
		String query = created.getJSONObject(1).getString("id");
		List<String> fields = new ArrayList<String>();
		for (String f : new String[] { "REGION", "PRODUCT", "QTY" }) {
			fields.add("FIELD.sales.PUBLIC.SALES." + f);
		}
		s.call("BusinessViewService", "updateSelectFields", bv, query, fields);
		// The where clause compares the REGION column (^C_ marker) with the parameter (^P_
		// marker), so the query needs a parameter value before it can run.
		s.call("BusinessViewService", "setWhereExpression", bv, query, "^C_FIELD.sales.PUBLIC.SALES.REGION^ = ^P_PARAM.region^");
		String paramId = ((JSONArray) s.call("BusinessViewService", "getOutputParameters", bv)).getJSONObject(0).getString("id");
		// The layout is one row holding the parameter and an EMPTY cell.
		s.call("BusinessViewService", "setParamLayout", bv, "[[{\"id\":\"" + paramId + "\"},{\"id\":\"EMPTY\"}]]");
		String viewId = (String) s.call("BusinessViewService", "saveAs", bv, "DEFAULT_TREENODE", "paramview", "参数视图", "");
		String clientId = ((JSONObject) s.call("ClientReportService", "openQuery", "MEM." + viewId)).getString("clientId");

		// Exporting before any value is set must answer with an alert script that reports the
		// empty expression parameter.
		String reply = new String(s.request("/vision/ExportServlet", "clientId=" + clientId + "&type=CSV&delimiter=,"), "UTF-8");
		assertTrue(reply, reply.startsWith("<script>parent.alert('导出失败：表达式参数值为空"));

		// Sets the stored value 华北 and the display text 华北地区; the functions below return the
		// display text.
		s.call("ClientReportService", "setParamValue", clientId, paramId, "华北", "华北地区");
		assertEquals("华北地区", s.call("ClientReportService", "getFunctionValue", clientId, " GetParamValue('地区参数')"));
		// The parameter can be looked up by its alias or by its id, with the same result.
		assertEquals("华北地区", s.call("ClientReportService", "getFunctionValue", clientId, "GetParamValue('" + paramId + "')"));
		s.call("ClientReportService", "setClientConfig", clientId, "{\"header\":\"<p>地区：GetParamValue('地区参数')</p>\"}");
		RTFEditorKit kit = new RTFEditorKit();
		javax.swing.text.Document doc = kit.createDefaultDocument();
		// The Swing RTF kit turns the WORD export into plain text so the header, the parameter row
		// and the data rows can be searched; the absence of 华东 shows the region filter was
		// applied.
		kit.read(new ByteArrayInputStream(s.export(clientId, "WORD", null)), doc, 0);
		String rtf = doc.getText(0, doc.getLength());
		assertTrue(rtf, rtf.contains("地区：华北地区") && rtf.contains("地区参数：华北地区") && rtf.contains("华北橙子3") && !rtf.contains("华东"));

		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(s.export(clientId, "EXCEL", null))).getSheetAt(0);
		assertEquals("地区参数", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("华北地区", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("地区", sheet.getRow(2).getCell(0).getStringCellValue());
		// getLastRowNum is zero-based, so 6 means seven rows in all, with the parameter row at
		// index 0 and the column headers at index 2.
		assertEquals(6, sheet.getLastRowNum());
	}
}
