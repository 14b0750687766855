/*
 * Uploads a small text file of comma-separated value pairs to the transform-rule servlet and
 * checks the script reply, then checks that any other type value yields an error page.
 */
package com.galtanor.client.transformrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bof.web.WebSession;

public class LoadTransformRuleServletTest {

	@Test
	public void readsValuePairsAndReportsAWrongType() throws Exception {
		WebSession web = new WebSession();
		// Only the first comma splits a line, so '0,否,不' keeps its second comma in the value. The
		// line with no comma and the line with an empty key are both left out of the reply.
		String reply = new String(web.upload("/vision/LoadTransformRuleServlet", "file", "f.txt", "1,是\n0,否,不\nnocomma\n,x\n".getBytes("UTF-8"), "type", "loadTransformRule"), "UTF-8");
		assertEquals("<script>window.frameElement.getLoadResult('[[\"1\",\"是\"],[\"0\",\"否,不\"]]');</script>", reply.trim());
		String error = new String(web.upload("/vision/LoadTransformRuleServlet", "file", "f.txt", "1,是".getBytes("UTF-8"), "type", "other"), "UTF-8");
		assertTrue(error, error.contains("批量导入转换规则失败"));
	}
}
