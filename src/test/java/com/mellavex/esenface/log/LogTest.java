package com.mellavex.esenface.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.esenutil.log.LogItem;
import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.login.activity.IndexActivity;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import server.PlatformServer;

/** The usage logs: recording, the hourly upload, the device report, exceptions and the provider. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
	/** What the system's own handler got after CrashHandler: on a phone it ends the app. */
	private static volatile Throwable ended;

	private Application app;
	private Platform platform;
	private final Phone phone = new Phone();

	@BeforeClass
	public static void systemHandler() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended = e);
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		platform = new Platform();
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/** Job 1: the start loads a name for each logged id from www2/log.json; a background login (main screen, network service) writes its row. */
	@Test
	public void recording() throws Exception {
		phone.start(new Intent(app, IndexActivity.class));
		for (Field f : LogUtil.class.getFields()) {
			if (f.getName().startsWith("ES_")) {
				assertNotNull(f.getName(), LogUtil.opNameMap.get((String) f.get(null)));
			}
		}
		platform.store("demo", "demo123");
		LoginUtilHelper.loginBackground(app, new Handler(Looper.getMainLooper()));
		assertTrue(phone.until(() -> rows(platform.url).size() == 1));
		assertEquals("MP010200LG|登录服务器|登录服务器成功|demo|1", line(rows(platform.url).get(0)));
	}

	/** Job 2: an hour's run posts the current server's rows and deletes them on "success"; without it they stay. */
	@Test
	public void hourlyUpload() throws Exception {
		platform.login("demo", "demo123");
		TimeConfigManager.initTimeConfig();
		log(LogUtil.ES_MAIN_IO, "进入首页");
		String mine = Constants.serverUrl;
		Constants.serverUrl = "http://other.example/";
		log(LogUtil.ES_MSG_IO, "进入消息页面");
		Constants.serverUrl = mine;

		new LogUtil(new Handler(Looper.getMainLooper()), app).sendLog2BIServerOnClock();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
		assertEquals(1, rows(mine).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(phone.until(() -> rows(mine).isEmpty() && logFiles() == 0));
		JSONArray got = stored(platform.server, "rows");
		assertEquals(1, got.length());
		JSONObject row = got.getJSONObject(0);
		assertEquals("demo|MP000100VE|MP00000000|进入首页|1", row.getString("userId") + "|" + row.getString("operId") + "|"
				+ row.getString("operType") + "|" + row.getString("operName") + "|" + row.getInt("logType"));
		assertEquals("android" + DeviceInfo.getInstance().getOsVersion(), row.getJSONObject("mobile").getString("os"));
		assertEquals(1, rows("http://other.example/").size());
		assertFalse(Util.isNullOrEmpty(TimeConfigManager.getLogLastTime("log")));

		// The session ends on the server: the next hour's answer is not "success" and the row stays for the hour after.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "loginout"));
		Util.getStringFromURL(mine + "esmain/mobileplatform.do", params);
		log(LogUtil.ES_CONTACT_IO, "进入联系人");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertTrue(phone.until(() -> logFiles() == 0));
		assertEquals(1, rows(mine).size());
		LoginUtilHelper.requestConnect(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertTrue(phone.until(() -> rows(mine).isEmpty()));
		assertEquals(2, stored(platform.server, "rows").length());
	}

	/** Rules of the upload: no rows, no file; more than ten rows are written in batches that still make one document. */
	@Test
	public void uploadBatches() throws Exception {
		platform.login("demo", "demo123");
		LogUtil logUtil = new LogUtil(new Handler(Looper.getMainLooper()), app);
		logUtil.sendLog();
		assertEquals(0, logFiles());
		for (int i = 0; i < 12; i++) {
			LogUtil.addLogItemToMap(LogUtil.ES_BBS_DETAIL, "打开帖子" + i, null, null, true);
			LogUtil.addLogItemToTable(LogUtil.ES_BBS_DETAIL);
		}
		logUtil.sendLog();
		assertTrue(phone.until(() -> rows(platform.url).isEmpty()));
		JSONArray got = stored(platform.server, "rows");
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < got.length(); i++) {
			names.add(got.getJSONObject(i).getString("operName"));
		}
		assertEquals(12, names.size()); // the last batch is the last two rows, not rows 2 and 3 again
	}

	/** A row stored while the file is on its way was not in it: it stays for the next upload. */
	@Test
	public void rowStoredDuringUploadStays() throws Exception {
		HttpServer logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		logServer.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			log(LogUtil.ES_MSG_IO, "进入消息页面");
			byte[] body = "success".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		logServer.start();
		try {
			Constants.serverUrl = "http://127.0.0.1:" + logServer.getAddress().getPort() + "/";
			log(LogUtil.ES_MAIN_IO, "进入首页");
			new LogUtil(new Handler(Looper.getMainLooper()), app).sendLog();
			assertTrue(phone.until(() -> logFiles() == 0));
			List<LogItem> left = rows(Constants.serverUrl);
			assertEquals(1, left.size());
			assertEquals("进入消息页面", left.get(0).getOpName());
		} finally {
			logServer.stop(0);
		}
	}

	/** Job 3: five minutes after the main screen, the device report goes to the vendor with the installed child apps; not again within the week. */
	@Test
	public void weeklyDeviceReport() throws Exception {
		PlatformServer vendor = PlatformServer.start(80, new File("stubs/server/data.json"));
		try {
			File apk = new File(app.getCacheDir(), "demoapp_phone_android_2.1.apk");
			Files.write(apk.toPath(), new byte[] { 1 });
			AppUtil.installApkFile(apk.getPath(), app);
			AppDao apps = new AppDao();
			apps.addApp(new AppEntity("a1", "Demo", "2.1", "", "", 0, "", "demoapp", "", ""));
			apps.addApp(new AppEntity("a2", "Absent", "1.0", "", "", 0, "", "absentapp", "", ""));
			Constants.isNetConnect = true;
			Constants.serverVersion = "1.0.0";
			TimeConfigManager.initTimeConfig();

			Handler handler = new Handler(Looper.getMainLooper());
			LogUtil logUtil = new LogUtil(handler, app);
			handler.postDelayed(logUtil.getSendAppLogRunnable("phone"), LogUtil.APP_LOG_DELAY_MILLIS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
			assertTrue(phone.until(() -> !Util.isNullOrEmpty(TimeConfigManager.getAppLogLastTime("applog"))));
			JSONArray got = stored(vendor, "deviceinfo");
			assertEquals(1, got.length());
			JSONObject info = got.getJSONObject(0);
			assertEquals("android|1.0.0|" + DeviceInfo.getInstance().getUuid(), info.getString("os") + "|"
					+ info.getString("serverversion") + "|" + info.getString("uuid"));
			JSONArray child = info.getJSONArray("childappinfo");
			assertEquals(1, child.length());
			assertEquals("esen|Demo|2.1|demoapp|phone", child.getJSONObject(0).getString("pid") + "|"
					+ child.getJSONObject(0).getString("name") + "|" + child.getJSONObject(0).getString("version") + "|"
					+ child.getJSONObject(0).getString("packagename") + "|" + child.getJSONObject(0).getString("device"));

			logUtil.getSendAppLogRunnable("phone").run();
			Thread.sleep(500);
			assertEquals(1, stored(vendor, "deviceinfo").length());
		} finally {
			vendor.stop();
		}
	}

	/** Job 4: an uncaught exception is written as a type-3 row and to errorlogs/ before the system's handler ends the app. */
	@Test
	public void crashIsRecorded() throws Exception {
		Constants.serverUrl = platform.url;
		Constants.userId = "demo";
		ended = null;
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		t.join();
		assertTrue(ended instanceof IllegalStateException);
		LogItem row = rows(platform.url).get(0);
		assertEquals("MP990000ZZ|捕获异常信息|boom|demo|3", line(row));
		assertTrue(row.getOpDetail().contains("IllegalStateException"));
		File[] files = new File(new FileUtil().getSDPATH() + "errorlogs").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("exception\\d{14}\\.log"));
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("boom"));
	}

	/** Rules of recording: the asset's name wins over the caller's, ids it lacks keep the caller's; nothing pending, no row; a bad id goes to errorlogs/. */
	@Test
	public void recordingRules() throws Exception {
		Constants.serverUrl = platform.url;
		Constants.userId = "demo";
		LogUtil.opNameMap.clear();
		LogUtil.getLogNameJson();
		log(LogUtil.ES_FEEDBACK_POST, "开始发意见反馈");
		LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_DOWN + "a1", "下载应用", "", "下载Demo应用", true);
		LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_DOWN + "a1");
		LogUtil.addLogItemToTable(LogUtil.ES_SM_UP);
		log("MP01", "x");
		List<LogItem> rows = rows(platform.url);
		assertEquals(2, rows.size());
		assertEquals("MP110201ZZ|发意见反馈||demo|1", line(rows.get(0)));
		assertEquals("MP060100DW|下载应用||demo|0", line(rows.get(1)));
		assertEquals("下载Demo应用", rows.get(1).getOpDetail());
		assertEquals(1, new File(new FileUtil().getSDPATH() + "errorlogs").list().length);
	}

	/** Job 6 and its slip: another app reads and changes ta_log_info through the provider; a one-row URI touches only that row. */
	@Test
	public void provider() throws Exception {
		Constants.serverUrl = platform.url;
		log(LogUtil.ES_MAIN_IO, "进入首页");
		log(LogUtil.ES_MSG_IO, "进入消息页面");
		ContentResolver cr = app.getContentResolver();
		Uri dir = Logs.LogInfo.LOGINFO_CONTENT_URI;
		cr.delete(dir, "url<>?", new String[] { platform.url });
		ContentValues values = new ContentValues();
		values.put("appid", "MP");
		values.put("opname", "外部");
		values.put("logtype", 1);
		Uri third = cr.insert(dir, values);
		assertEquals(3, count(cr.query(dir, null, null, null, null)));
		assertNull(cr.insert(third, values));
		Cursor one = cr.query(third, new String[] { "opname" }, null, null, null);
		assertTrue(one.moveToFirst());
		assertEquals("外部", one.getString(0));
		assertEquals(1, one.getCount());
		one.close();
		assertEquals("vnd.android.cursor.item/loginfo", cr.getType(third));

		ContentValues result = new ContentValues();
		result.put("opresult", "改");
		assertEquals(1, cr.update(third, result, "appid=?", new String[] { "MP" }));
		assertEquals(1, count(cr.query(dir, null, "opresult=?", new String[] { "改" }, null)));
		assertEquals(1, cr.delete(third, "appid=?", new String[] { "MP" }));
		assertEquals(2, count(cr.query(dir, null, "appid=?", new String[] { "MP" }, null)));
		assertEquals(2, cr.delete(dir, null, null));
	}

	/** One operation as a screen logs it: opened, then written with its duration. */
	private static void log(String id, String name) {
		LogUtil.addLogItemToMap(id, name);
		LogUtil.addLogItemToTable(id);
	}

	private static List<LogItem> rows(String url) {
		return new LogDao().getLogListByServerUrl(url);
	}

	private static String line(LogItem r) {
		return r.getAppId() + r.getModId() + r.getOpId() + "|" + r.getOpName() + "|" + r.getOpResult() + "|" + r.getUserId()
				+ "|" + r.getLogType();
	}

	private static int logFiles() {
		String[] files = new File(new FileUtil().getSDPATH() + "logs").list();
		return files == null ? 0 : files.length;
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/** What the replacement keeps under "logs". */
	private static JSONArray stored(PlatformServer server, String name) throws Exception {
		return server.data().getJSONObject("logs").getJSONArray(name);
	}
}
