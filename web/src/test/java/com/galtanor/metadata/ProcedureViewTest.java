/*
 * Builds a business view on an HSQLDB stored procedure and checks that its input parameter, bound
 * to a report parameter, drives the rows. The test creates the procedure and imports a matching
 * data source and report parameter as catalog XML. It then builds and saves the view and runs it
 * with the default and a changed parameter value. Finally it reopens the view to check the output
 * fields and how missing procedure fields are handled. The helpers call, error and rows come from
 * SessionReportViewTest.
 */
package com.galtanor.metadata;

import static com.galtanor.metadata.SessionReportViewTest.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.sdk.ClientConnector;
import bof.web.Fixture;

/**
 * A view over a stored procedure with a parameter, the parameter bound to a report parameter through BusinessViewService.
 */
public class ProcedureViewTest {

	@Test
	public void procedureParamBoundToReportParam() throws Exception {
		ClientConnector c = Fixture.sales();
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:sales", "SA", "");
		// SALES_OF returns REGION, PRODUCT and QTY for one category, ordered by QTY, which fixes
		// the row order asserted below.
		conn.createStatement().execute("CREATE PROCEDURE SALES_OF(IN cat VARCHAR(20)) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
				+ " DECLARE r CURSOR WITH RETURN FOR SELECT REGION, PRODUCT, QTY FROM SALES WHERE CATEGORY = cat ORDER BY QTY; OPEN r; END");
		conn.close();
		String p = "PROC.salesof.PUBLIC.SALES_OF";
		// Catalog XML for a data source on the same in-memory database, holding the procedure and
		// its single input parameter cat.
		StringBuilder xml = new StringBuilder("<catalog><DATASOURCE id='DS.salesof' name='salesof' alias='类别过程库' desc='' order='1' driverType='HSQL'"
				+ " driver='org.hsqldb.jdbc.JDBCDriver' url='jdbc:hsqldb:mem:sales' user='SA' password='' dbCharset='' validationQuery='' maxConnection='5'"
				+ " transactionIsolation='0'><BASEPROCEDURE id='" + p + "' name='SALES_OF' alias='类别销售' desc='' order='0' schema='PUBLIC' resultIndex='0'>"
				+ "<PARAM id='PROCPARAM.salesof.cat' name='cat' alias='类别' desc='' index='1' dataType='STRING' dataFormat=''/>");
		String[] cols = { "REGION", "PRODUCT", "QTY" };
		// Adds one field per column with its position as index; only QTY, at index 2, is INTEGER.
		for (int i = 0; i < cols.length; i++) {
			xml.append("<FIELD id='PROCFIELD.salesof.PUBLIC.SALES_OF." + cols[i] + "' name='" + cols[i] + "' alias='" + cols[i] + "' desc='' index='" + i
					+ "' dataType='" + (i == 2 ? "INTEGER" : "STRING") + "' dataFormat=''/>");
		}
		call(c, "CatalogTreeModule", "importCatalogElements", "DATASOURCES", xml.append("</BASEPROCEDURE></DATASOURCE></catalog>").toString());
		// Report parameter pcat defaults to 水果.
		call(c, "CatalogTreeModule", "importCatalogElements", "PARAMS", "<catalog><PARAM id='PARAM.pcat' name='pcat' alias='过程类别' desc=''"
				+ " paramType='STRING' componentType='TEXTBOX' standByType='CONST' defaultType='CONST' rootType='CONST' isDisplay='true' mulSelect='false'"
				+ " isManual='true' dsID='DS.salesof'><default>水果</default><standBy></standBy></PARAM></catalog>");
		String cid = ((JSONArray) call(c, "BusinessViewService", "createBusinessView", "DS.salesof", true)).getString(0);
		String qid = ((JSONObject) call(c, "BusinessViewService", "createProcedureQuery", cid, p)).getString("id");
		// Only PRODUCT and QTY are selected, so report rows read product|quantity.
		call(c, "BusinessViewService", "updateProcSelectFields", cid, qid, Arrays.asList("PROCFIELD.salesof.PUBLIC.SALES_OF.PRODUCT", "PROCFIELD.salesof.PUBLIC.SALES_OF.QTY"));
		JSONArray params = (JSONArray) call(c, "BusinessViewService", "getProcParams", cid, qid);
		assertEquals("cat PROCPARAM.salesof.cat", params.getJSONObject(0).getString("name") + " " + params.getJSONObject(0).getString("id"));
		// Maps the procedure parameter to the report parameter, as getParamMap then shows.
		call(c, "BusinessViewService", "bindParamToProcParam", cid, qid, "PROCPARAM.salesof.cat", "PARAM.pcat");
		assertEquals("{\"PROCPARAM.salesof.cat\":\"PARAM.pcat\"}", call(c, "BusinessViewService", "getParamMap", cid, qid).toString());
		// A query on a procedure that does not exist can be created, but getProcParams on it fails
		// with META_PROC_NOT_EXISTS; the query is deleted before saving.
		String bad = ((JSONObject) call(c, "BusinessViewService", "createProcedureQuery", cid, "PROC.salesof.PUBLIC.NOSUCH")).getString("id");
		assertTrue(error(c, "BusinessViewService", "getProcParams", cid, bad).contains("META_PROC_NOT_EXISTS"));
		call(c, "BusinessViewService", "deleteQuery", cid, bad);
		String view = (String) call(c, "BusinessViewService", "saveAs", cid, "DEFAULT_TREENODE", "salesof", "类别销售视图", "");
		call(c, "BusinessViewService", "closeBusinessView", cid);

		JSONObject opened = (JSONObject) call(c, "ClientReportService", "openQuery", "MEM." + view);
		String rid = opened.getString("clientId");
		// The bound parameter appears as the report's one parameter.
		JSONArray reportParams = opened.getJSONObject("reportBean").getJSONArray("params");
		assertEquals(1, reportParams.length());
		// With the default 水果, the rows come back in QTY order 3, 5, 8, 10.
		assertEquals(Arrays.asList("橙子|3", "香蕉|5", "苹果|8", "苹果|10"), rows(c, rid));
		// Setting 蔬菜 reruns the procedure for that category, giving 7, 12, 20, 30.
		call(c, "ClientReportService", "setParamValue", rid, reportParams.getJSONObject(0).getString("id"), "蔬菜", "蔬菜");
		assertEquals(Arrays.asList("土豆|7", "白菜|12", "白菜|20", "土豆|30"), rows(c, rid));
		JSONObject plan = (JSONObject) call(c, "ClientReportService", "explainQuery", rid);
		// explainQuery reports the procedure call as CALL[] in its first cell.
		assertEquals("CALL[]", plan.getJSONArray("data").getJSONArray(0).getJSONObject(0).getString("value"));

		JSONArray reopened = (JSONArray) call(c, "BusinessViewService", "openBusinessView", view);
		String ocid = reopened.getString(0);
		JSONArray out = (JSONArray) call(c, "BusinessViewService", "getOutputFieldList", ocid);
		assertEquals("PRODUCT STRING QTY INTEGER", out.getJSONObject(0).getString("name") + " " + out.getJSONObject(0).getString("dataType") + " "
				+ out.getJSONObject(1).getString("name") + " " + out.getJSONObject(1).getString("dataType"));
		// The query id is taken as the first key of the object at index 2 of the reopened view.
		String oqid = reopened.getJSONObject(2).keys().next().toString();
		// A field id that is not among the procedure's fields is kept as an output named
		// DeletedProcField.
		call(c, "BusinessViewService", "updateProcSelectFields", ocid, oqid, Arrays.asList("PROCFIELD.salesof.PUBLIC.SALES_OF.GONE"));
		assertEquals("DeletedProcField", ((JSONArray) call(c, "BusinessViewService", "getOutputFieldList", ocid)).getJSONObject(0).getString("name"));
		// A field id under a procedure absent from the catalog is refused with
		// BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST.
		assertTrue(error(c, "BusinessViewService", "updateProcSelectFields", ocid, oqid, Arrays.asList("PROCFIELD.salesof.PUBLIC.NOPROC.X"))
				.contains("BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST"));
		call(c, "BusinessViewService", "closeBusinessView", ocid);
	}
}
