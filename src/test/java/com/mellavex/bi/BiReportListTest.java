package com.mellavex.bi;

import static com.mellavex.bi.BiPortalTest.grid;
import static com.mellavex.bi.BiPortalTest.image;
import static com.mellavex.bi.BiPortalTest.pull;
import static com.mellavex.bi.BiPortalTest.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.file.FileUtil;
import com.mellavex.reportlist.ReportItem;
import com.mellavex.reportlist.ReportListDbOperate;
import com.mellavex.util.AppConst;
import com.mellavex.util.Util;

import server.PlatformServer;

/** A portal's report list, and the rules of the portal and report-list downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiReportListTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();
	private Platform platform;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		platform = new Platform();
		AppConst.serverUrl = platform.url; // never the built-in address
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** Job 6: a portal's reports are downloaded, stored and shown with thumbnails, the report's own screenshot for default.jpg; a pull refreshes. */
	@Test
	public void opensPortalReportList() throws Exception {
		ReportListActivity list = open(0);
		GridView grid = reports(list);
		assertTrue(phone.until(() -> grid.getChildCount() == 2 && image(grid, 0) != null && image(grid, 1) != null));
		assertEquals("销售分析\n月度销售\n区域销售\n", phone.texts());
		assertEquals(0xFFF9A825, image(grid, 0).getBitmap().getPixel(2, 2)); // month.png
		assertEquals("[EBI_SALES_MONTH, EBI_SALES_AREA]", stored(list, "销售分析"));
		JSONObject got = last();
		assertEquals("getreportlist|销售分析|demo", got.getString("action") + "|" + got.getString("caption") + "|" + got.getString("user"));

		// The report screen leaves its screenshot in the portal's folder; the server adds a report.
		String dir = FileUtil.getSdPath() + Constants.serverId + "/" + Util.getMD5Str("销售分析") + "/";
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xFF00897B);
		try (FileOutputStream out = new FileOutputStream(dir + Util.getMD5Str("EBI_SALES_AREA") + ".jpg")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		portals().getJSONObject(0).getJSONArray("reports").put(new JSONObject("{\"rptid\": \"EBI_SALES_YEAR\", \"caption\": \"年度销售\","
				+ " \"img\": \"year\", \"image\": \"month.png\", \"content\": {}}"));
		pull((PullToRefreshGridView) list.findViewById(R.id.report_list_gridview));
		assertTrue(phone.until(() -> grid.getChildCount() == 3 && image(grid, 1) != null));
		assertEquals("销售分析\n月度销售\n区域销售\n年度销售\n", phone.texts());
		assertEquals(0xFF00897B, image(grid, 1).getBitmap().getPixel(2, 2));
		assertEquals("[EBI_SALES_MONTH, EBI_SALES_AREA, EBI_SALES_YEAR]", stored(list, "销售分析"));
	}

	/** A failed portal download keeps and shows the stored portals; "[]" from the server clears them from the device. */
	@Test
	public void failedAndEmptyPortalDownloads() throws Exception {
		MainActivity bi = enter();
		GridView grid = grid(bi);
		assertTrue(phone.until(() -> grid.getChildCount() == 2));
		Map<String, ?> sessions = sessions();
		Map<String, ?> kept = new java.util.HashMap<String, Object>(sessions);
		sessions.clear(); // the server has lost the session
		pull((PullToRefreshGridView) bi.findViewById(R.id.portal_gridview));
		assertTrue(phone.until(() -> "下载门户列表失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("门户列表\n销售分析\n财务分析\n", phone.texts());

		restore(sessions, kept);
		portals().remove(1);
		portals().remove(0);
		pull((PullToRefreshGridView) bi.findViewById(R.id.portal_gridview));
		assertTrue(phone.until(() -> "您还没有为当前服务器添加门户".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, grid.getChildCount());
		assertEquals("门户列表\n", phone.texts());
		bi.finish();
		Constants.isNetConnect = false; // offline nothing is left to show
		assertEquals(0, grid(enter()).getChildCount());
	}

	/** A failed report-list download says the portal has no reports; "[]" empties the stored list. */
	@Test
	public void failedAndEmptyReportLists() throws Exception {
		ReportListActivity list = open(1);
		assertTrue(phone.until(() -> reports(list).getChildCount() == 1));
		Map<String, ?> sessions = sessions();
		Map<String, ?> kept = new java.util.HashMap<String, Object>(sessions);
		sessions.clear();
		pull((PullToRefreshGridView) list.findViewById(R.id.report_list_gridview));
		assertTrue(phone.until(() -> "当前门户不存在报表".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("[EBI_FIN_PROFIT]", stored(list, "财务分析"));

		restore(sessions, kept);
		portals().getJSONObject(1).put("reports", new JSONArray());
		pull((PullToRefreshGridView) list.findViewById(R.id.report_list_gridview));
		assertTrue(phone.until(() -> "您还没有为当前门户添加报表".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, reports(list).getChildCount());
		assertEquals("[]", stored(list, "财务分析"));
	}

	private MainActivity enter() throws Exception {
		AppUtil.openApp("com.mellavex.bi", "com.mellavex.bi.MainActivity", Robolectric.setupActivity(Activity.class));
		return (MainActivity) phone.run(Duration.ofMillis(100));
	}

	/** Enters BI and opens the portal at the position. */
	private ReportListActivity open(int position) throws Exception {
		MainActivity bi = enter();
		assertTrue(phone.until(() -> grid(bi).getChildCount() == 2));
		shadowOf(grid(bi)).performItemClick(position);
		return (ReportListActivity) phone.run(Duration.ofMillis(100));
	}

	private static String stored(Activity context, String portal) {
		ArrayList<ReportItem> items = new ArrayList<ReportItem>();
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
	private static void restore(Map<String, ?> sessions, Map<String, ?> kept) {
		((Map<String, Object>) sessions).putAll(kept);
	}

	private Object field(String name) throws Exception {
		Field f = PlatformServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(platform.server);
	}

	@SuppressWarnings("unchecked")
	private Map<String, ?> sessions() throws Exception {
		return (Map<String, ?>) field("sessions");
	}

	private JSONArray portals() throws Exception {
		return ((JSONObject) field("data")).getJSONObject("bi").getJSONArray("portals");
	}

	/** The server's record of the last BI request. */
	private JSONObject last() throws Exception {
		JSONArray requests = ((JSONObject) field("data")).getJSONObject("bi").getJSONArray("requests");
		return requests.getJSONObject(requests.length() - 1);
	}
}
