/*
 * Drives the BI usage log end to end against the platform stub: a login fills the static AppConst
 * fields the log code reads, operation names are loaded into LogsUtil.opNameMap, and two
 * operations are written to the log table. The clocked upload then runs on the main looper, and
 * the test waits for the CLEAR_LOGTABLE message it sends to the handler. The order matters: the
 * table exists and the names are loaded before any row is written, and the clock is started before
 * time is advanced.
 */
package com.mellavex.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.log.LogDao;
import com.mellavex.log.LogsUtil;
import com.mellavex.util.AppConst;

import server.PlatformServer;

/** The BI module's own usage logs. */
@RunWith(RobolectricTestRunner.class)
public class BiLogTest {
	/** Job 5: the BI screens' rows take their names from www/log.json; 20 s after the start they go up to the same address. */
	@Test
	public void biLogs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Platform platform = new Platform();
		try {
			platform.login("demo", "demo123");
			// What the platform hands to the BI module (esen_url, esen_id, esen_sessionid) and MainActivity keeps.
			AppConst.serverUrl = platform.url;
			AppConst.userName = "demo";
			AppConst.jsessionId = "JSESSIONID=" + Constants.sessionId;
			// A one-slot array lets the callback hand back a message, and Message.obtain copies it
			// because the looper recycles the original after dispatch.
			final Message[] cleared = new Message[1];
			Handler handler = new Handler(Looper.getMainLooper(), msg -> {
				cleared[0] = Message.obtain(msg);
				return true;
			});

			new LogDao().createTable();
			// Emptied first, so the checks below pass only if getLogNameJson itself filled the
			// map.
			LogsUtil.opNameMap.clear();
			LogsUtil.getLogNameJson(app);
			for (String id : new String[] { LogsUtil.ESENBI_IO, LogsUtil.ESENBI_PORTALLIST_REFRESH, LogsUtil.ESENBI_PORTALLIST_DOWN,
					LogsUtil.ESENBI_PORTALLIST_DEL, LogsUtil.ESENBI_REPORTLIST_IO, LogsUtil.ESENBI_REPORTLIST_DOWN,
					LogsUtil.ESENBI_REPORT_IO, LogsUtil.ESENBI_REPORT_ORDER, LogsUtil.ESENBI_REPORT_SHARE }) {
				assertTrue(id, LogsUtil.opNameMap.containsKey(id));
			}
			LogsUtil.addLogItemToMap(LogsUtil.ESENBI_IO, "进入移动分析");
			// Started before the rows are stored; the upload still picks them up because it only
			// runs once the clock is advanced.
			new LogsUtil(handler, app).sendLogOnClock();
			LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORTLIST_IO, "进入报表列表", "EBI$39$/root/products/ebi/public/mobileportal/p.mportal", "p", true);
			// Written in this order, reports first; the stub receives the rows in the same order,
			// as the indexes used below show.
			LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORTLIST_IO);
			LogsUtil.addLogItemToTable(LogsUtil.ESENBI_IO);
			assertEquals(2, new LogDao().getLogListByServerUrl(platform.url).size());

			// Runs every main-looper task that falls due within 20 seconds of fake time, without
			// real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertTrue(new Phone().until(() -> cleared[0] != null));
			assertEquals(LogsUtil.CLEAR_LOGTABLE, cleared[0].what);
			assertEquals(platform.url, cleared[0].obj);
			// A row stored after the file was written stays when the uploaded ones are cleared, as MainActivity does.
			LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORT_IO, "打开报表");
			LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORT_IO);
			// Deletes using the url and arg1 the message carries; the row stored just before
			// survives, so only the uploaded rows go.
			new LogDao().deleteByUrl((String) cleared[0].obj, cleared[0].arg1);
			assertEquals(1, new LogDao().getLogListByServerUrl(platform.url).size());
			JSONArray rows = stored(platform.server);
			assertEquals(2, rows.length());
			JSONObject report = rows.getJSONObject(0), bi = rows.getJSONObject(1);
			assertEquals("demo|MB020000VE|MB02000000|进入报表列表", report.getString("userId") + "|" + report.getString("operId")
					+ "|" + report.getString("operType") + "|" + report.getString("operName"));
			assertEquals("MB000000VE|进入移动分析|demo", bi.getString("operId") + "|" + bi.getString("operName") + "|"
					+ bi.getString("loginId"));
		} finally {
			// In finally so the stub server stops even when an assertion fails.
			platform.stop();
		}
	}

	/**
	 * Reads the rows the stub server recorded under logs.
	 */
	private static JSONArray stored(PlatformServer server) throws Exception {
		return server.data().getJSONObject("logs").getJSONArray("rows");
	}
}
