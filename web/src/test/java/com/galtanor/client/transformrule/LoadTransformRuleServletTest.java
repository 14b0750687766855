package com.galtanor.client.transformrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galtanor.sync.WebSession;

public class LoadTransformRuleServletTest {

	@Test
	public void readsValuePairsAndReportsAWrongType() throws Exception {
		WebSession web = new WebSession();
		String reply = new String(web.multipart("/vision/LoadTransformRuleServlet", "loadTransformRule", "1,是\n0,否,不\nnocomma\n,x\n"), "UTF-8");
		assertEquals("<script>window.frameElement.getLoadResult('[[\"1\",\"是\"],[\"0\",\"否,不\"]]');</script>", reply.trim());
		String error = new String(web.multipart("/vision/LoadTransformRuleServlet", "other", "1,是"), "UTF-8");
		assertTrue(error, error.contains("批量导入转换规则失败"));
	}
}
