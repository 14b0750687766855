/*
 * Builds an Expression directly and checks the SQL it produces from field, parameter and function
 * markers, and the error raised when a parameter has no value.
 */
package com.galtanor.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import bof.BOFException;
import bof.web.Fixture;

import com.galtanor.util.SessionUUIDGenerator;

public class ExpressionSqlTest {

	@Test
	public void turnsFieldParameterAndFunctionMarkersIntoSql() throws Exception {
		Fixture.sales().remoteInvoke("CatalogTreeModule", "importCatalogElements", new Object[] { "PARAMS", "<catalog><PARAM id='PARAM.minqty' name='minqty' "
				+ "alias='最小数量' desc='' order='0' type='INTEGER' isDisplay='true' mulSelect='false' isManual='true' componentType='TEXTBOX' dsID='DS.sales'/></catalog>" });
		Expression expr = new Expression("^C_FIELD.sales.PUBLIC.SALES.QTY^ > ^P_PARAM.minqty^ and 'x^F_GetRequestAttribute('nothere')' = ^P_PARAM.minqty^", null);
		Map<String, ParamValue> values = new HashMap<String, ParamValue>();
		values.put("PARAM.minqty", new NumValue(5));
		expr.setParametersValue(values);
		// Field references are rendered against a generated temporary name for the SALES table.
		String table = SessionUUIDGenerator.buildTableTempID("TAB.sales.PUBLIC.SALES");
		// The integer parameter 5 is inserted unquoted in both places, and the missing request
		// attribute leaves just 'x'.
		assertEquals(table + ".QTY > 5 and 'x' = 5", expr.getSQLPart().getSqlStr());
		// With an empty value map the parameter has no value, so building the SQL must fail with
		// EXPR_PARAME_NULL_VALUE.
		expr.setParametersValue(new HashMap<String, ParamValue>());
		try {
			expr.getSQLPart();
			fail();
		} catch (BOFException e) {
			assertEquals("EXPR_PARAME_NULL_VALUE", e.getErrorCode().name());
		}
	}
}
