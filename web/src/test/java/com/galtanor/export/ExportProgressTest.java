/*
 * Registers a listener with the module that blocks an Excel export inside its before-export
 * callback, so the export's status can be read and the export interrupted from a second session
 * while it waits. The export runs on its own thread, and the latches fix the order of steps: the
 * test waits until the listener has been entered, interrupts the export, then releases the
 * listener. Afterwards it checks that the status is gone and that both exports appear in the
 * session's operation log.
 */
package com.galtanor.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import bof.oltp.GaltaNorModule;
import bof.user.IUser;
import bof.web.WebSession;

import com.galtanor.report.BusinessViewState;
import com.galtanor.report.IReportListener;

public class ExportProgressTest {

	/** A plug-in listener that records the export it is told of and holds it until released. */
	static class HoldingListener implements IReportListener {
		/**
		 * entered is counted down by the export thread. release is counted down by the test,
		 * including in the finally block, so a failed assertion does not leave the export thread
		 * waiting the full timeout.
		 */
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Written on the export thread and read on the test thread.
		 */
		volatile String seen;

		public void onBeforeExport(IUser user, String reportId, BusinessViewState state) {
			// Records the user name and the number of output fields, for example 'admin 6' for the
			// six-field sales report.
			seen = user.getName() + " " + state.getOutputFields().size();
			entered.countDown();
			try {
				// Waits at most 30 seconds and then lets the export continue even if the test
				// never releases it.
				release.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public void onReportSaved(String reportId) {
		}

		public void onSimpleReportOpen(String reportId) {
		}

		public void onBeforeGetTotalRows(IUser user, String reportId, BusinessViewState state) {
		}

		public void onBeforeExecute(IUser user, String reportId, BusinessViewState state) {
		}

		public void onAfterExecute(IUser user, String reportId, BusinessViewState state) {
		}
	}

	@Test
	public void listenerSeesTheExportWhichIsInterruptedFromAnotherRequestAndLogged() throws Exception {
		final WebSession s = new WebSession();
		final String clientId = s.openSalesReport();
		// Built from the first session; its calls see the first session's export status while that
		// session is busy exporting.
		WebSession tab = new WebSession(s);
		HoldingListener listener = new HoldingListener();
		GaltaNorModule.getInstance().addReportListener(listener);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<byte[]> file = pool.submit(() -> s.export(clientId, "EXCEL", null));
			assertTrue(listener.entered.await(30, TimeUnit.SECONDS));
			assertEquals("admin 6", listener.seen);
			JSONObject status = (JSONObject) tab.call("ClientReportService", "getExportStatus");
			// Progress is still 0 because the export is held before it writes anything.
			assertEquals(0, status.getDouble("progress"), 0);
			assertTrue(status.toString(), !status.getBoolean("interrupted"));
			// the status texts that the export sets as it goes on
			assertEquals("正在执行报表 正在写入文件", ExportMessage.EXECUTE_REPORT + " " + ExportMessage.ADD_TO_FILE);
			tab.call("ClientReportService", "interruptExport");
			listener.release.countDown();
			// The interrupted export returns an empty body.
			assertEquals(0, file.get(30, TimeUnit.SECONDS).length);
		} finally {
			listener.release.countDown();
			// The listener is removed so that exports in later tests are not held by it.
			GaltaNorModule.getInstance().getReportListeners().remove(listener);
			pool.shutdown();
		}
		// the status is gone after the export, and a CSV export is logged with its type and the view's data source
		assertEquals("null", tab.rpc("ClientReportService", "getExportStatus").get("result").toString());
		s.export(clientId, "CSV", "delimiter=,");
		JSONArray logs = (JSONArray) tab.call("SessionService", "getOperationLogBySessionId", s.sessionId());
		String exports = "";
		for (int i = 0; i < logs.length(); i++) {
			// Only log entries whose detail names an export type are kept, so other operations in
			// the session do not affect the check.
			if (logs.getJSONObject(i).getString("detail").contains("导出类型")) {
				exports += logs.getJSONObject(i).toString();
			}
		}
		assertTrue(exports, exports.contains("导出类型:EXCEL;") && exports.contains("导出类型:CSV;"));
		assertTrue(exports, exports.contains("报表名称:临时报表;") && exports.contains("销售库"));
	}
}
