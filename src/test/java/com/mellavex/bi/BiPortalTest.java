/*
 * Drives the BI module's portal grid (MainActivity) and report list (ReportListActivity) under
 * Robolectric against a platform server that Platform starts for each test. Each test checks what
 * the screens show, the toasts and dialogs, the portal and report tables and folders stored on the
 * device, and the requests the server recorded. The helpers enter the module as the platform does,
 * pull a grid down to refresh it, and read the stored portal names and report ids back from the
 * databases. Between pulls the tests change the server's answer by editing its portal JSON, or
 * clear its session map through reflection so that requests fail.
 */
package com.mellavex.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;
import com.mellavex.file.FileUtil;
import com.mellavex.log.LogDao;
import com.mellavex.portallist.PortalItem;
import com.mellavex.portallist.PortalListDbOperate;
import com.mellavex.reportlist.ReportItem;
import com.mellavex.reportlist.ReportListDbOperate;
import com.mellavex.util.AppConst;
import com.mellavex.util.DatabaseHelper;

import server.PlatformServer;

/** The BI module's entry, its portal grid, offline state, deleting portals, report lists and leaving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiPortalTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One Phone serves every test and helper here. open() sets its current activity directly when
	 * going back to the grid.
	 */
	private final Phone phone = new Phone();
	private Platform platform;

	@Before
	public void start() throws Exception {
		// Reports external storage as mounted, for the module's file code.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		platform = new Platform();
		AppConst.serverUrl = platform.url; // what the module keeps between entries: never the built-in address
		// The test server's login returns 1 for a user and password it accepts.
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() throws Exception {
		Thread.sleep(300); // lets the screens' second download (their setRefreshing also downloads) end before the server does
		platform.stop();
	}

	/** Job 1: the applications tab's open button hands the session over; the module is online and shows the portals. */
	@Test
	public void entersFromApplicationsTab() throws Exception {
		// These Constants fields are static and outlive each test, so they are set before the host
		// activity starts.
		Constants.isCheckAppUpdate = true;
		Constants.INDEX_OF_FRAGMENT = 0;
		Activity main = phone.start(new Intent(app, EsenMainActivity.class));
		main.findViewById(R.id.tab_application).performClick();
		phone.run(Duration.ofMillis(100));
		ListView apps = (ListView) main.findViewById(R.id.application_list);
		// The applications tab lists a single app, the BI module.
		assertTrue(phone.until(() -> apps.getChildCount() == 1));
		apps.getChildAt(0).findViewById(R.id.app_btn).performClick();
		// phone.run returns the activity now in front, here the BI activity that the open button
		// started.
		MainActivity bi = (MainActivity) phone.run(Duration.ofMillis(100));
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		// phone.texts gives the visible texts one per line: the grid's title, then the two portal
		// captions.
		assertEquals("门户列表\n销售分析\n财务分析\n", phone.texts());
		assertEquals("JSESSIONID=" + Constants.sessionId, AppConst.jsessionId);
		JSONObject got = data(platform).getJSONObject("bi").getJSONArray("requests").getJSONObject(0);
		// The first request the server recorded was the portal list request, carrying the user and
		// this device's uuid.
		assertEquals("getportallist|demo|" + Util.getDeviceUuid(app), got.get("action") + "|" + got.get("user") + "|" + got.get("uuid"));
	}

	/** Job 2: on its own it logs in with the user it keeps and downloads the portals; refused, it says so and shows the stored ones. */
	@Test
	public void entersOnItsOwn() throws Exception {
		// An empty session makes the module log in itself with AppConst's user and password.
		AppConst.jsessionId = "";
		AppConst.userName = "demo";
		AppConst.userPw = Util.enctryptPw("demo123"); // the password as the platform keeps it and hands it over
		MainActivity bi = (MainActivity) phone.start(new Intent(app, MainActivity.class));
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(AppConst.jsessionId.startsWith("JSESSIONID="));
		// Closes the first run, so the next start logs in again from a new activity.
		bi.finish();

		AppConst.jsessionId = "";
		AppConst.userPw = Util.enctryptPw("wrong");
		MainActivity again = (MainActivity) phone.start(new Intent(app, MainActivity.class));
		// The refused login still shows the two portals stored by the first run.
		assertTrue(phone.until(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()) && grid(again).getChildCount() == 2));
		assertEquals("门户列表\n销售分析\n财务分析\n", phone.texts());
		// A refused login leaves the session empty.
		assertEquals("", AppConst.jsessionId);
	}

	/** Job 3: the portals go into the server's table and folder and show with their images; a pull refreshes and drops what the server dropped. */
	@Test
	public void gridStoresRefreshesAndDropsGonePortals() throws Exception {
		MainActivity bi = enter(phone);
		GridView grid = grid(bi);
		// The images load after the captions, so the test waits until both items have a bitmap.
		assertTrue(phone.until(() -> grid.getChildCount() == 2 && image(grid, 0) != null && image(grid, 1) != null));
		// A pixel of the loaded bitmap is compared, so the image comes from the downloaded file
		// and not from a placeholder.
		assertEquals(0xFF2E7D32, image(grid, 0).getPixel(2, 2)); // sales.png
		assertEquals("[销售分析, 财务分析]", stored(bi));
		// The portal list and its images are stored in a folder named by the server id under the
		// storage path.
		File dir = new File(FileUtil.getSdPath() + AppConst.serverId + "/portallist");
		assertTrue(new File(dir, "portals.txt").isFile() && new File(dir, "sales.png").isFile() && new File(dir, "finance.png").isFile());
		File finance = open(bi, 1, "财务分析"); // its report list is stored too

		// Drops the second portal from the server's answer, so the next pull finds it gone.
		portals().remove(1);
		pull(bi.findViewById(R.id.portal_gridview));
		assertTrue(phone.until(() -> grid.getChildCount() == 1));
		assertEquals("[销售分析]", stored(bi));
		// Both the dropped portal's report folder and its report table are removed.
		assertFalse(finance.exists() || hasTable(bi, "财务分析"));
	}

	/** Job 4: offline the stored portals and report lists show under the offline bar; the platform's broadcast switches the bar. */
	@Test
	public void offlineShowsStoredDataAndBar() throws Exception {
		MainActivity online = enter(phone);
		assertTrue(phone.until(() -> grid(online).getChildCount() == 2));
		open(online, 0, "销售分析");
		online.finish();

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be brought back later in this test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network and the platform's flag off, the module starts offline.
		Constants.isNetConnect = false;
		MainActivity bi = enter(phone);
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		assertEquals("无法连接到服务器!", ShadowToast.getTextOfLatestToast());
		// The offline bar's message and settings button show between the title and the stored
		// portals.
		assertEquals("门户列表\n无法连接服务器，请开启网络\n设置\n销售分析\n财务分析\n", phone.texts());
		bi.findViewById(R.id.tv_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("无法连接服务器，请开启网络", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the button's click.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// Counted now, so the equal count below proves the offline report list came only from
		// storage.
		int requests = data(platform).getJSONObject("bi").getJSONArray("requests").length();
		shadowOf(grid(bi)).performItemClick(0);
		ReportListActivity list = (ReportListActivity) phone.run(Duration.ofMillis(100));
		assertTrue(phone.until(() -> reports(list).getChildCount() == 2));
		assertEquals("销售分析\n月度销售\n区域销售\n", phone.texts());
		assertEquals(requests, data(platform).getJSONObject("bi").getJSONArray("requests").length());
		list.finish();

		View bar = bi.findViewById(R.id.main_offline);
		shadowOf(cm).setActiveNetworkInfo(network);
		Constants.isNetConnect = true;
		// An empty IntentFilter matches no action, so Robolectric's own dispatch never reaches
		// MainActivity's receiver, and only deliver() calls it.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof MainActivity.MainBroadcastReceiver) {
				w.intentFilter = new IntentFilter(); // delivered by deliver(), as Android does
			}
		}
		Robolectric.buildService(NetworkStateService.class).create(); // pings the platform and broadcasts esenmsg.inf
		// deliver() runs on each check, so broadcasts sent while waiting are handed over too.
		assertTrue(phone.until(() -> deliver(bi) && bar.getVisibility() == View.GONE));
		platform.stop();
		// LONG_PING_TIME is in milliseconds. Dividing by 1000 and adding one second moves the
		// clock just past the service's next ping, which now fails against the stopped server.
		phone.run(Duration.ofSeconds(NetworkStateService.LONG_PING_TIME / 1000 + 1));
		assertTrue(phone.until(() -> deliver(bi) && bar.getVisibility() == View.VISIBLE));
		assertEquals("无法连接服务器，请检查是否在同一网络", ((TextView) bi.findViewById(R.id.tv_online)).getText().toString());
		// The network is up and only the server is unreachable, so the settings button stays
		// hidden.
		assertEquals(View.GONE, bi.findViewById(R.id.tv_setting).getVisibility());
	}

	/** Job 5: a long press selects, cancel leaves the selection, delete asks and then drops the portal's tables and folder. */
	@Test
	public void deletesSelectedPortals() throws Exception {
		MainActivity bi = enter(phone);
		GridView grid = grid(bi);
		assertTrue(phone.until(() -> grid.getChildCount() == 2));
		File sales = open(bi, 0, "销售分析");
		TextView title = (TextView) bi.findViewById(R.id.txt_ptl_main);

		longPress(grid, 0);
		// VVGVV: delete and cancel visible, back gone, item 0's selected mark and item 1's
		// unselected mark both visible.
		assertEquals("已选中1项 VVGVV", title.getText() + " " + marks(bi, grid));
		bi.findViewById(R.id.btn_ptl_cancel).performClick();
		phone.run(Duration.ofMillis(100));
		// IGVII: delete invisible, cancel gone, back visible, both marks invisible. Cancel keeps
		// the title and removes only the selection marks.
		assertEquals("门户列表 IGVII", title.getText() + " " + marks(bi, grid));

		longPress(grid, 0);
		bi.findViewById(R.id.btn_ptl_del).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除已选中的1个门户？", shadowOf(ask).getMessage().toString());
		// Confirming deletes the one selected portal.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(Duration.ofMillis(100));
		assertEquals("门户列表\n财务分析\n", phone.texts());
		assertEquals("[财务分析]", stored(bi));
		// The deleted portal's report folder and table are gone as well as its grid item.
		assertFalse(sales.exists() || hasTable(bi, "销售分析"));
	}

	/** Job 7: the back button writes the module's enter/leave log and leaves (the host has no input tool, so the code exits). */
	@Test
	public void leavesWithBackButton() throws Exception {
		MainActivity bi = enter(phone);
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		SecurityManager old = System.getSecurityManager();
		// Turns System.exit into an exception, so the test process keeps running and can read the
		// status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			bi.findViewById(R.id.btn_ptl_back).performClick();
			// Reached only if the back button returned without exiting.
			fail("stayed");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		// The log row was written before the exit, so it is still in the table.
		assertTrue(new LogDao().getLogListByServerUrl(platform.url).stream().anyMatch(log -> "进入移动分析".equals(log.getOpName())));
	}

	/** Job 6: a portal's reports are downloaded, stored and shown with thumbnails, the report's own screenshot for default.jpg; a pull refreshes. */
	@Test
	public void opensPortalReportList() throws Exception {
		ReportListActivity list = openList(0);
		GridView grid = reports(list);
		// The thumbnails load after the captions, so the test waits for both bitmaps.
		assertTrue(phone.until(() -> grid.getChildCount() == 2 && image(grid, 0) != null && image(grid, 1) != null));
		assertEquals("销售分析\n月度销售\n区域销售\n", phone.texts());
		assertEquals(0xFFF9A825, image(grid, 0).getPixel(2, 2)); // month.png
		// Report ids are stored in the server's order, in the table kept for this portal.
		assertEquals("[EBI_SALES_MONTH, EBI_SALES_AREA]", reportIds(list, "销售分析"));
		JSONArray requests = data(platform).getJSONObject("bi").getJSONArray("requests");
		JSONObject got = requests.getJSONObject(requests.length() - 1);
		// The newest request the server recorded is the one for this portal's report list.
		assertEquals("getreportlist|销售分析|demo", got.get("action") + "|" + got.get("caption") + "|" + got.get("user"));

		// The report screen has left its screenshot in the portal's folder; the server adds a report.
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xFF00897B);
		// The file is named by the md5 of the report id and sits in the portal's folder. It holds
		// PNG data despite its .jpg name.
		try (FileOutputStream out = new FileOutputStream(new File(dir("销售分析"), md5("EBI_SALES_AREA") + ".jpg"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		portals().getJSONObject(0).getJSONArray("reports")
				.put(new JSONObject("{rptid: 'EBI_SALES_YEAR', caption: '年度销售', img: 'year', image: 'month.png', content: {}}"));
		pull(list.findViewById(R.id.report_list_gridview));
		assertTrue(phone.until(() -> grid.getChildCount() == 3 && image(grid, 1) != null));
		assertEquals("销售分析\n月度销售\n区域销售\n年度销售\n", phone.texts());
		// Item 1 is EBI_SALES_AREA. Its thumbnail has the screenshot's colour, not the image the
		// server gave for it.
		assertEquals(0xFF00897B, image(grid, 1).getPixel(2, 2));
		assertEquals("[EBI_SALES_MONTH, EBI_SALES_AREA, EBI_SALES_YEAR]", reportIds(list, "销售分析"));
	}

	/** A failed portal download keeps and shows the stored portals; "[]" from the server clears them from the device. */
	@Test
	public void failedAndEmptyPortalDownloads() throws Exception {
		MainActivity bi = enter(phone);
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		// A copy of the sessions is kept so they can be put back after the failed pull.
		Map<String, Object> sessions = sessions(), kept = new HashMap<String, Object>(sessions);
		sessions.clear(); // the server has lost the session
		pull(bi.findViewById(R.id.portal_gridview));
		// A failed download leaves the stored portals on screen.
		assertTrue(phone.until(() -> "下载门户列表失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("门户列表\n销售分析\n财务分析\n", phone.texts());

		sessions.putAll(kept);
		// Index 1 is removed before index 0, so removing the first does not shift the second.
		portals().remove(1);
		portals().remove(0);
		pull(bi.findViewById(R.id.portal_gridview));
		// An empty answer clears the grid and shows this toast.
		assertTrue(phone.until(() -> "您还没有为当前服务器添加门户".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("门户列表\n", phone.texts());
		bi.finish();
		Constants.isNetConnect = false; // offline nothing is left to show
		// The empty answer also cleared the stored portals, so an offline entry has nothing to
		// show.
		assertEquals(0, grid(enter(phone)).getChildCount());
	}

	/** A failed report-list download says the portal has no reports and keeps the stored list; "[]" empties it. */
	@Test
	public void failedAndEmptyReportLists() throws Exception {
		// Position 1 is the finance portal, which has one report.
		ReportListActivity list = openList(1);
		assertTrue(phone.until(() -> reports(list).getChildCount() == 1));
		Map<String, Object> sessions = sessions(), kept = new HashMap<String, Object>(sessions);
		sessions.clear();
		pull(list.findViewById(R.id.report_list_gridview));
		assertTrue(phone.until(() -> "当前门户不存在报表".equals(ShadowToast.getTextOfLatestToast())));
		// The failed download left the stored report ids unchanged.
		assertEquals("[EBI_FIN_PROFIT]", reportIds(list, "财务分析"));

		sessions.putAll(kept);
		portals().getJSONObject(1).put("reports", new JSONArray());
		pull(list.findViewById(R.id.report_list_gridview));
		assertTrue(phone.until(() -> "您还没有为当前门户添加报表".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, reports(list).getChildCount());
		// The empty answer also emptied the stored report table.
		assertEquals("[]", reportIds(list, "财务分析"));
	}

	/**
	 * Hands the platform's esenmsg.inf broadcasts to the grid's registered receiver as Android does, with the activity that
	 * registered it as the context (Robolectric would pass the sender's); always true.
	 */
	private boolean deliver(MainActivity bi) {
		// Each broadcast is matched against every receiver that bi registered, and only
		// esenmsg.inf is handed over.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
				if (w.context == bi.getBaseContext() && "esenmsg.inf".equals(sent.getAction())) {
					w.broadcastReceiver.onReceive(bi, sent);
				}
			}
		}
		// Clearing the list means each broadcast is handed over once, even though until() calls
		// this repeatedly.
		shadowOf(app).clearBroadcastIntents();
		// Always true, so it can run inside an until() condition before the real check.
		return true;
	}

	/** Opens BI as the platform's screens do (AppUtil.openApp from an activity hands the session over) and follows it. */
	static MainActivity enter(Phone phone) throws Exception {
		// A bare activity is set up only to call openApp from, as the platform's screens do.
		// phone.run then returns the BI activity it started.
		AppUtil.openApp("com.mellavex.bi", "com.mellavex.bi.MainActivity", Robolectric.setupActivity(Activity.class));
		return (MainActivity) phone.run(Duration.ofMillis(100));
	}

	/** Opens the portal, waits for its report list, goes back to the grid; gives the portal's folder, checked stored. */
	private File open(MainActivity bi, int position, String portal) throws Exception {
		shadowOf(grid(bi)).performItemClick(position);
		ReportListActivity list = (ReportListActivity) phone.run(Duration.ofMillis(100));
		// The report list is stored once it has items, so the checks below find its file and
		// table.
		assertTrue(phone.until(() -> reports(list).getChildCount() > 0));
		list.findViewById(R.id.btn_rptlist_back).performClick();
		// After the back button, the grid activity is the one in front again.
		phone.current = bi;
		assertTrue(new File(dir(portal), "rpts.txt").isFile() && hasTable(bi, portal));
		return dir(portal);
	}

	private void longPress(GridView grid, int position) throws Exception {
		// Calls the listener directly, using the position as the row id too.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		phone.run(Duration.ofMillis(100));
	}

	/** Pulls the grid down as a finger does. */
	static void pull(View v) {
		// The three events share one down time, so the view sees one gesture. It is a 390 px drag
		// down, from y 10 to y 400, over 200 ms, which starts the refresh.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The delete, cancel and back buttons, item 0's selected mark and item 1's unselected mark: V, I or G. */
	private static String marks(Activity bi, GridView grid) {
		View[] views = { bi.findViewById(R.id.btn_ptl_del), bi.findViewById(R.id.btn_ptl_cancel), bi.findViewById(R.id.btn_ptl_back),
				grid.getChildAt(0).findViewById(R.id.portal_item_selc_img), grid.getChildAt(1).findViewById(R.id.portal_item_uncheck_img) };
		String s = "";
		for (View v : views) {
			s += v.getVisibility() == View.VISIBLE ? "V" : v.getVisibility() == View.INVISIBLE ? "I" : "G";
		}
		return s;
	}

	static GridView grid(Activity a) {
		// The pull-to-refresh view wraps the GridView that holds the items.
		return ((PullToRefreshGridView) a.findViewById(R.id.portal_gridview)).getRefreshableView();
	}

	static GridView reports(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.report_list_gridview)).getRefreshableView();
	}

	/** The item's image (its first ImageView's) once loaded, or null. */
	static Bitmap image(GridView grid, int position) {
		// The item's first child is its image. The result is null until a bitmap has been set.
		Object d = ((ImageView) ((ViewGroup) grid.getChildAt(position)).getChildAt(0)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static String stored(Context context) {
		ArrayList<PortalItem> portals = new ArrayList<PortalItem>();
		PortalListDbOperate db = new PortalListDbOperate(context);
		// Reads the portal table the module keeps on the device.
		db.queryPortals(portals);
		db.close();
		ArrayList<String> names = new ArrayList<String>();
		for (PortalItem p : portals) {
			names.add(p.getPortalName());
		}
		return names.toString();
	}

	/** Whether the portal's report-list table is on the device. */
	private static boolean hasTable(Context context, String portal) {
		DatabaseHelper db = new DatabaseHelper(context);
		try {
			// The module names this table "rl" plus the md5 of the server id joined with the
			// portal's caption.
			return DatabaseHelper.isTableExist(db, "rl" + md5(AppConst.serverId + portal));
		} finally {
			db.close();
		}
	}

	/** The server's data as it now stands (bi.requests: what the BI requests carried). */
	static JSONObject data(Platform platform) throws Exception {
		return platform.server.data();
	}

	/** The portal's folder on the device. */
	private static File dir(String portal) {
		// A portal's folder is named by the md5 of its caption, under the server id's folder.
		return new File(FileUtil.getSdPath() + AppConst.serverId + "/" + md5(portal));
	}

	private static String md5(String s) {
		// The same MD5 helper the module uses, so the names built here match the module's.
		return com.mellavex.util.Util.getMD5Str(s);
	}

	/** Enters BI and opens the portal at the position. */
	private ReportListActivity openList(int position) throws Exception {
		MainActivity bi = enter(phone);
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		shadowOf(grid(bi)).performItemClick(position);
		return (ReportListActivity) phone.run(Duration.ofMillis(100));
	}

	private static String reportIds(Activity context, String portal) {
		ArrayList<ReportItem> items = new ArrayList<ReportItem>();
		// Opens the report table of the named portal.
		ReportListDbOperate db = new ReportListDbOperate(context, portal);
		db.queryReportList(items);
		db.close();
		ArrayList<String> ids = new ArrayList<String>();
		for (ReportItem item : items) {
			ids.add(item.getReportId());
		}
		return ids.toString();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> sessions() throws Exception {
		// The field is private, so it is read through reflection. Clearing the map it returns
		// makes the server refuse the module's session.
		Field f = PlatformServer.class.getDeclaredField("sessions");
		f.setAccessible(true);
		return (Map<String, Object>) f.get(platform.server);
	}

	private JSONArray portals() throws Exception {
		// The tests change the portals the server answers with by editing this array.
		return data(platform).getJSONObject("bi").getJSONArray("portals");
	}
}
