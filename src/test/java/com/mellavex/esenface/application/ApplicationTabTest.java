/*
 * Tests the applications tab of EsenMainActivity and the sync behind it. setup logs in, resets the
 * static flags and empties the app table. Each test may seed old rows, start the catalogue store
 * through AppDetailTest.store, open the tab and wait for the list. It then checks the table, the
 * downloaded icons, the last-sync preference, and the intent that opens the BI module from the tab
 * or from the home grid.
 */
package com.mellavex.esenface.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import server.PlatformServer;

/** The applications tab, the catalogue sync and opening the BI app from the tab and from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTabTest {
	/**
	 * The aid of the second app in the catalogue.
	 */
	private static final String BI = AppDetailTest.BI, REPORT = "791aa3b415e162b1a5779576f9c45171";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();
	private final AppDao dao = new AppDao();
	private Platform platform;
	private PlatformServer store;
	private Activity main;

	@Before
	public void logIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constants.isCheckAppUpdate = true; // the update check is another issue's
		// INDEX_OF_FRAGMENT is static and would keep a value set by an earlier test.
		Constants.INDEX_OF_FRAGMENT = 0;
		for (String aid : dao.getAids()) { // the app's database outlives a test: DatabaseManager keeps its first helper
			dao.deleteAppByAid(aid);
		}
		// Only the platform is started here; tests that open the module without a sync run without
		// the port-80 store.
		platform = new Platform();
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
		if (store != null) {
			store.stop();
		}
	}

	/** Opens the main screen as the login does, then the applications tab. */
	private ListView tab() throws Exception {
		main = phone.start(new Intent(app, EsenMainActivity.class));
		main.findViewById(R.id.tab_application).performClick();
		// Gives the tab 100 ms of looper time to switch before the list is looked up.
		phone.run(Duration.ofMillis(100));
		ListView list = (ListView) main.findViewById(R.id.application_list);
		// The wait needs exactly one visible row.
		assertTrue(phone.until(() -> list.getChildCount() == 1));
		return list;
	}

	private static void seed(String aid, String name, String version) {
		// Makes sure the table exists before the seeded row is added.
		DBUtil.createTable(AppDao.CREATE_TAB_APP, true, null);
		AppEntity old = new AppEntity(aid, name, version, "2014-12-01 08:00:00", "old.png", 1, "示例软件", "com.mellavex.old." + name,
				"com.mellavex.old.MainActivity", "");
		// Seeds the row with status "0" and an outdated date and icon, so that the sync has to
		// overwrite it.
		old.setStatus("0");
		new AppDao().addApp(old);
	}

	/** The intent opens the BI module in this package with the session's esen_* extras. */
	private void assertOpensBi(Intent intent) {
		// The module runs inside the host package, so its component uses the app's own package
		// name.
		assertEquals(app.getPackageName(), intent.getComponent().getPackageName());
		assertEquals("com.mellavex.bi.MainActivity", intent.getComponent().getClassName());
		assertEquals(platform.url, intent.getStringExtra("esen_url"));
		assertEquals("demo", intent.getStringExtra("esen_id"));
		assertEquals("esen", intent.getStringExtra("esen_org"));
		assertEquals(Constants.serverId, intent.getStringExtra("esen_serverid"));
		assertFalse(Constants.sessionId.isEmpty());
		assertEquals(Constants.sessionId, intent.getStringExtra("esen_sessionid"));
		assertTrue(intent.getBooleanExtra("esen_isOnline", false));
		assertEquals(Util.getDeviceUuid(app), intent.getStringExtra("esen_uuid"));
		// The password extra must be present and must differ from the stored Constants.userPw.
		assertFalse(intent.getStringExtra("esen_pw").isEmpty());
		assertNotEquals(Constants.userPw, intent.getStringExtra("esen_pw"));
	}

	@Test
	public void tabListsBiAndOpensIt() throws Exception {
		ListView list = tab();
		// The row shows its button label, name, version with size, and update time, as consecutive
		// lines.
		assertTrue(phone.texts(), phone.texts().contains("打开\n移动分析\n当前版本: v1.0.35   大小:45.0M\n更新时间:2015-01-12 10:38:46\n"));
		assertTrue(shadowOf(list).performItemClick(0));
		assertOpensBi(shadowOf(app).getNextStartedActivity());
		// Each getNextStartedActivity pops one intent, so the row click and the button tap are
		// checked separately.
		list.getChildAt(0).findViewById(R.id.app_btn).performClick();
		assertOpensBi(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void syncKeepsTableInStep() throws Exception {
		store = AppDetailTest.store(null);
		// An old BI row and a row the catalogue does not have, which the sync must update and
		// remove.
		seed(BI, "分析", "1.0.30");
		seed("gone", "下架", "1.0");
		tab();
		File apps = new File(new FileUtil().getSDPATH(), "app");
		File biIcon = new File(apps, "com.mellavex.bi/icon_bi.png"), reportIcon = new File(apps, "com.mellavex.report/icon_report.png");
		// A file that does not exist has length 0, so the wait also covers both icon downloads.
		assertTrue(phone.until(() -> dao.getAids().size() == 2 && biIcon.length() > 0 && reportIcon.length() > 0));
		// After the sync the table holds exactly the catalogue's two aids, and the extra row is
		// gone.
		assertEquals(new HashSet<String>(Arrays.asList(BI, REPORT)), new HashSet<String>(dao.getAids()));
		AppEntity bi = dao.getAppEntityByAid(BI);
		assertEquals("移动分析/1.0.35/icon_bi.png/45.0/在手机上查看分析报表和门户。",
				bi.getName() + "/" + bi.getVersion() + "/" + bi.getIconName() + "/" + bi.getFileSize() + "/" + bi.getDes());
		AppEntity report = dao.getAppEntityByAid(REPORT);
		// A newly added app that is not installed has status "0".
		assertEquals("移动报表/1.0.2/com.mellavex.report/com.mellavex.report.MainActivity/0", report.getName() + "/" + report.getVersion()
				+ "/" + report.getPackageName() + "/" + report.getActicityName() + "/" + report.getStatus());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/apps/icon_bi.png").toPath()), Files.readAllBytes(biIcon.toPath()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/apps/icon_report.png").toPath()), Files.readAllBytes(reportIcon.toPath()));
		// The last-sync time is kept per server, under the server id followed by
		// applicationlasttime.
		assertFalse(app.getSharedPreferences("login", Context.MODE_PRIVATE).getString(Constants.serverId + "applicationlasttime", "").isEmpty());
	}

	@Test
	public void emptyCatalogueKeepsTable() throws Exception {
		// Empties the apps array by removing index 0 until nothing is left.
		store = AppDetailTest.store(apps -> {
			while (apps.length() > 0) {
				apps.remove(0);
			}
		});
		seed(BI, "分析", "1.0.30");
		tab();
		// An empty catalogue shows a toast and leaves the table, its version and the list as they
		// were, without writing the last-sync time.
		assertTrue(phone.until(() -> "未请求到服务器数据！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(Arrays.asList(BI), dao.getAids());
		assertEquals("1.0.30", dao.getVersionByAid(BI));
		assertTrue(phone.texts().contains("移动分析"));
		assertFalse(app.getSharedPreferences("login", Context.MODE_PRIVATE).contains(Constants.serverId + "applicationlasttime"));
	}

	@Test
	public void homeGridOpensBi() throws Exception {
		// The home grid fills in asynchronously, so position() is polled until the tile appears.
		main = phone.start(new Intent(app, EsenMainActivity.class));
		GridView grid = (GridView) main.findViewById(R.id.gridviewmenu);
		assertTrue(phone.until(() -> position(grid) >= 0));
		assertEquals("移动分析", ((AppEntity) grid.getAdapter().getItem(position(grid))).getName());
		assertTrue(shadowOf(grid).performItemClick(position(grid)));
		assertOpensBi(shadowOf(app).getNextStartedActivity());
	}

	/** The grid position of the BI app's tile, or -1. */
	private static int position(AdapterView<?> grid) {
		// The adapter is checked on every pass because it may still be null; the result is -1
		// until a BI entity appears.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof AppEntity && "com.mellavex.bi".equals(((AppEntity) item).getPackageName())) {
				return i;
			}
		}
		return -1;
	}
}
