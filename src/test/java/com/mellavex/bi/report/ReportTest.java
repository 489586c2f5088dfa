/*
 * Follows a user through a portal's reports: opening and caching a report, moving between reports,
 * parameters, drills, page server calls, sketch sharing, thumbnails, refresh and offline misses.
 * Each test opens screens with the ReportScreen helpers, plays the page's part by calling the
 * bridge directly, and checks what the app hands back: report JSON, evaluated scripts, dialogs,
 * toasts, intents and files on the device. Offline parts come last in a test, after the server is
 * stopped or offline is called, so they can only be answered from what earlier steps stored.
 */
package com.mellavex.bi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.esenutil.FileType;
import com.mellavex.bi.ReportActivity;
import com.mellavex.bi.ReportActivity2;
import com.mellavex.bi.ReportActivity3;
import com.mellavex.bi.ReportListActivity;
import com.mellavex.esenface.R;
import com.mellavex.imageutil.ImageShowManager;
import com.mellavex.report.ReportDbOperate;
import com.mellavex.reportlist.SketchView;
import com.mellavex.util.StrFunc;

/** Viewing a report from a portal's report list (charts and maps: ReportChartsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest extends ReportScreen {

	/** Job 1: a report opened from the list is downloaded, cached and handed to the page; offline the copy shows, or error.html. */
	@Test
	public void opensDownloadsAndCachesReport() throws Exception {
		ReportListActivity list = list(0);
		ReportActivity a = report(list, 0);
		// The first position opens the ReportActivity1 class and loads the bundled index.html.
		assertEquals("com.mellavex.bi.ReportActivity1|file:///android_asset/www/index.html", a.getClass().getName() + "|" + page(a).getLastLoadedUrl());
		JSONObject got = ready(a);
		assertEquals(MONTH + "|[[\"1月\",240],[\"2月\",200]]|{\"year\":\"2024\"}", got.getJSONObject("rpt").getString("rptid") + "|"
				+ got.getJSONObject("rpt").getJSONArray("rows") + "|" + got.getJSONObject("paramvalue"));
		// The cache key of a result is the report id followed by the hash of its parameter string.
		// The database row for the report holds that key, and a file of that name is in the report
		// folder.
		String hash = StrFunc.getParamsHash(Y2024);
		assertEquals(MONTH + hash, new ReportDbOperate(a, "销售分析").queryRptContent(MONTH, null));
		assertTrue(new File(reportDir(MONTH) + MONTH + hash).isFile());

		platform.stop();
		offline();
		// Offline, opening the same report again must hand the page exactly the JSON it got
		// online.
		assertEquals(got.toString(), ready(report(list, 0)).toString());
		// The second report was never downloaded, so offline it gets error.html and a toast.
		ReportActivity none = report(list, 1);
		assertEquals("file:///android_asset/www/error.html", page(none).getLastLoadedUrl());
		assertEquals("未能找到对应的报表离线数据！", ShadowToast.getTextOfLatestToast());
	}

	/** Job 2: the next button and the page's calcPreRpt/calcSufRpt go round sub-activities 1, 2, 3 with the report's position. */
	@Test
	public void previousAndNextReports() throws Exception {
		ReportActivity a = open();
		// On the first report the previous button starts nothing, so the next intent followed is
		// the one the next button asked for.
		a.findViewById(R.id.btn_rpt_pre).performClick(); // already the first one
		a.findViewById(R.id.btn_rpt_suf).performClick();
		assertTrue(a.isFinishing());
		// Report activities take turns: position 1 opens through subactivity2, the next through
		// subactivity3, then subactivity1 again.
		ReportActivity b = (ReportActivity) follow("com.mellavex.bi.subactivity2", 1);
		assertTrue(b instanceof ReportActivity2);
		assertEquals("区域销售", ready(b).getJSONObject("rpt").getString("caption"));
		// On the last report calcSufRpt starts nothing; calcPreRpt then asks for position 0, which
		// opens through subactivity3.
		bridge(b).calcSufRpt(); // already the last one
		bridge(b).calcPreRpt();
		shadowOf(Looper.getMainLooper()).idle();
		ReportActivity c = (ReportActivity) follow("com.mellavex.bi.subactivity3", 0);
		assertTrue(c instanceof ReportActivity3);
		assertEquals(MONTH, ready(c).getJSONObject("rpt").getString("rptid"));
		bridge(c).calcSufRpt();
		shadowOf(Looper.getMainLooper()).idle();
		// Moving on from position 0 asks for position 1 again, back through subactivity1.
		assertEquals("com.mellavex.bi.ReportActivity1", follow("com.mellavex.bi.subactivity1", 1).getClass().getName());
	}

	/** Job 3: the menu shows the panel once the page has one; a query downloads and caches, offline its hash finds it; no result asks autoCalcRpt. */
	@Test
	public void parameters() throws Exception {
		// The profit report in the second portal has no stored result, so once its page loads the
		// app asks the page to calculate it with autoCalcRpt.
		ReportActivity profit = report(list(1), 0);
		page(profit).getWebViewClient().onPageFinished(web(profit), page(profit).getLastLoadedUrl());
		assertTrue(told(profit, "autoCalcRpt('EBI_FIN_PROFIT')"));

		ReportActivity a = open();
		a.findViewById(R.id.btn_rpt_more).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The third menu item, for the parameter panel, stays hidden until the page reports that
		// it has one.
		assertFalse(menu.getMenu().getItem(2).isVisible());
		bridge(a).hasParamPanel(true, MONTH); // the page has parameters
		assertTrue(menu.getMenu().getItem(2).isVisible());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
		assertEquals("setParamPanelVisible()", page(a).getLastEvaluatedJavascript());

		String y2023 = "year=2023;org_year=2023年";
		// False means the result for 2023 is not on the device, so the page asks the server to
		// calculate it and then downloads it.
		assertFalse(bridge(a).checkAndHandleRpt(MONTH, y2023));
		request(a, "bimobile.do", "action=calcreport&rptid=" + MONTH + "&year=2023", "1");
		bridge(a).downloadRpt(MONTH, y2023);
		assertEquals("[[\"1月\",200],[\"2月\",160]]", shown(a).getJSONArray("rows").toString());

		offline();
		// Offline, the 2024 result is found by its parameter hash, so the call handles it and the
		// page is told to refresh.
		assertTrue(bridge(a).checkAndHandleRpt(MONTH, Y2024));
		assertEquals("[[\"1月\",240],[\"2月\",200]]", shown(a).getJSONArray("rows").toString());
		// The year choices on offer include both years that were downloaded, each as a value with
		// its caption.
		String dims = bridge(a).getDimParamValue("year");
		assertTrue(dims, dims.contains("{\"v\":\"2024\",\"c\":\"2024年\"}") && dims.contains("{\"v\":\"2023\",\"c\":\"2023年\"}"));
	}

	/** Job 4: zone and hot-zone drills download into their folders, drill back up, and show offline from the device. */
	@Test
	public void drills() throws Exception {
		ReportActivity a = open();
		// A drill adds the month to the year parameters; its config names the drill folder and the
		// drill level.
		String drill = Y2024 + ";month=1月;org_month=1月", config = "{\"dir\":\"drill_0\",\"drilllevel\":2}";
		// The zone config holds the container list as a JSON string inside the JSON, hence the
		// escaped quotes.
		String zcalcn = "{\"dir\":\"zcalcn_0\",\"containers\":\"[\\\"detail\\\"]\"}", refresh = "refreshZcalcnHtml('[\"detail\"]')";
		// Nothing for this drill is on the device yet, so the result is calculated on the server
		// first.
		assertFalse(bridge(a).checkAndHandleDrillRpt(MONTH, drill, config));
		request(a, "bimobile.do", "action=calcreport&rptid=" + MONTH + "&year=2024&month=1月", "1");
		bridge(a).downloadZcalcnRpt(MONTH, zcalcn);
		assertTrue(told(a, refresh));
		// The zone result is kept per container and is read back by its container name.
		assertEquals("[[\"华东\",150],[\"华北\",90]]", new JSONObject(bridge(a).getRptStrInContainer("detail")).getJSONArray("rows").toString());
		bridge(a).downloadRpt(MONTH, drill, config);
		assertEquals("2|[[\"华东\",150],[\"华北\",90]]", level(shown(a)));
		assertEquals("drill_0", bridge(a).getDrillRptDir());
		// Showing level 1 goes back up to the undrilled monthly rows without a new download.
		bridge(a).showReportInDrill(MONTH, "{\"drilllevel\":1}");
		assertEquals("1|[[\"1月\",240],[\"2月\",200]]", level(shown(a)));

		offline();
		// Offline, the drill result downloaded above is found in its folder, and the zone result
		// is shown again from the device.
		assertTrue(bridge(a).checkAndHandleDrillRpt(MONTH, drill, config));
		assertEquals("2|[[\"华东\",150],[\"华北\",90]]", level(shown(a)));
		bridge(a).showLocalZcalcnDrillRpt(zcalcn);
		assertTrue(told(a, refresh));
	}

	/**
	 * Reads the level and rows together so one assertion checks both.
	 */
	private static String level(JSONObject rpt) throws Exception {
		return rpt.getInt("level") + "|" + rpt.getJSONArray("rows");
	}

	/** Job 6: the page's server call answers its callback with the body and the header fields; errors and failures too. */
	@Test
	public void requestServer() throws Exception {
		ReportActivity a = open();
		String params = "action=calcreport&rptid=" + MONTH + "&year=2023";
		JSONObject ok = request(a, "bimobile.do", params, "1");
		assertEquals("OK|calculated EBI_SALES_MONTH|bimobile.do|" + params, ok.getString("_result") + "|" + ok.getString("_message") + "|"
				+ ok.getString("url") + "|" + ok.getString("params"));
		// The body comes back URL-encoded in _responsetext; decoded, it gives the parameter hash
		// of the 2023 result.
		assertEquals(StrFunc.getParamsHash("year=2023;org_year=2023年"),
				new JSONObject(URLDecoder.decode(ok.getString("_responsetext"), "UTF-8")).getString("paramhash"));
		// The apostrophe checks that the params are passed through and that the callback's quoting
		// still parses.
		JSONObject bad = request(a, "bimobile.do", "action=calcreport&rptid=" + MONTH + "&year=2099&by=O'Neil", "1");
		assertTrue(bad.getString("params").endsWith("&by=O'Neil"));
		// A server exception gives EXCEPTION with the message, the exception class in _option and
		// a URL-encoded _exception.
		assertEquals("EXCEPTION|bad value of year: 2099|java.lang.IllegalArgumentException|bad value of year: 2099", bad.getString("_result") + "|"
				+ bad.getString("_message") + "|" + bad.getString("_option") + "|" + URLDecoder.decode(bad.getString("_exception"), "UTF-8"));
		// An unknown action reaches the callback with status "0" and the plain body.
		assertEquals("Not Found", request(a, "nothere.do", "a=b", "0").getString("_responsetext"));
	}

	/** Job 7: a sketch drawn on the report is shared as a JPEG, and so is a plain screenshot. */
	@Test
	public void sketchAndShare() throws Exception {
		ReportActivity a = open();
		a.findViewById(R.id.btn_rpt_more).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_sketch));
		// Waits 700 ms for the sketch view and its tool bar to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		SketchView sketch = find(a.findViewById(R.id.rpt_relative_layout), SketchView.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rpt_sketch_bar_layout).getVisibility());
		// The touches draw one horizontal stroke at y 40 from x 20 to x 200.
		sketch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 40, 0));
		sketch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 40, 0));
		sketch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 40, 0));
		a.findViewById(R.id.rpt_sketch_share).performClick();
		// Sharing the sketch sends a JPEG in which the stroke shows, and the tool bar is hidden
		// again.
		assertTrue(red(shared()));
		assertEquals(View.GONE, a.findViewById(R.id.rpt_sketch_bar_layout).getVisibility());

		// A plain share sends a screenshot with no stroke.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_share));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(red(shared()));
	}

	/** The JPEG of the share chooser the app opened. */
	private Bitmap shared() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + "|" + Intent.ACTION_SEND + "|image/jpeg", chooser.getAction() + "|" + send.getAction() + "|" + send.getType());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file is named tmp followed by digits with a .jpg suffix, and its content must
		// also be of type jpg.
		assertTrue(file.getName(), file.getName().matches("tmp\\d+\\.jpg") && "jpg".equals(FileType.getFileType(file.getPath())));
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Whether the stroke drawn from (20, 40) to (200, 40) shows. */
	private static boolean red(Bitmap shot) {
		// The point 110, 40 lies midway along the stroke.
		int p = shot.getPixel(110, 40);
		// A strong red with little green is taken as the stroke's colour; the plain screenshot
		// must fail this.
		return Color.red(p) > 200 && Color.green(p) < 80;
	}

	/** Job 8: leaving a report (not before the page's loading time) saves its thumbnail once, and the report list then shows it. */
	@Test
	public void leavingSavesThumbnail() throws Exception {
		ReportListActivity list = list(0);
		// Keeps the list's controller, since each report opened below replaces the controller
		// field.
		ActivityController<?> listing = controller;
		File thumb = thumb("EBI_SALES_AREA");
		ReportActivity[] a = { report(list, 1), null, null };
		ready(a[0]);
		// Back is pressed before setLoadingTime, so the report closes at once without a thumbnail.
		a[0].findViewById(R.id.btn_rpt_back).performClick(); // before the page's 3 s: no thumbnail
		assertTrue(a[0].isFinishing() && !thumb.exists());
		for (int i = 1; i < 3; i++) {
			ready(a[i] = report(list, 1));
			// Calling setLoadingTime with 0 marks the page as drawn, which lets leaving take a
			// thumbnail.
			bridge(a[i]).setLoadingTime(0, "EBI_SALES_AREA"); // the page is drawn
			a[i].findViewById(R.id.btn_rpt_back).performClick();
			// The first time the activity waits to save the thumbnail before finishing; the second
			// time the thumbnail exists, so it finishes at once. Either way it has finished after
			// 300 ms and the file is a JPEG.
			assertEquals(i == 2, a[i].isFinishing()); // the second time it has its thumbnail: no new one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertTrue(a[i].isFinishing() && "jpg".equals(FileType.getFileType(thumb.getPath())));
		}

		// Brings the list back to the front so it loads the report thumbnails again.
		listing.pause().stop().restart().start().resume();
		assertTrue(phone.until(() -> {
			ImageView image = (ImageView) grid(list, R.id.report_list_gridview).getChildAt(1).findViewById(R.id.report_item_imageview);
			// The list item must show the very bitmap that ImageShowManager holds in memory for
			// the thumbnail path.
			return image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap() == ImageShowManager.from(list).getBitmapFromMemory(thumb.getPath());
		}));
	}

	/** A refresh from the page downloads the report again; a failed download tells the page, or shows error.html at first. */
	@Test
	public void refreshAndFailedDownloads() throws Exception {
		ReportListActivity list = list(0);
		ReportActivity a = report(list, 0);
		ready(a);
		// The server now holds the 2023 result as its latest, so a refresh from the page shows the
		// 2023 rows.
		request(a, "bimobile.do", "action=calcreport&rptid=" + MONTH + "&year=2023", "1"); // calculated elsewhere
		bridge(a).startToRefresh();
		assertEquals("[[\"1月\",200],[\"2月\",160]]", shown(a).getJSONArray("rows").toString());

		((Map<?, ?>) server("sessions")).clear(); // the server has lost the session
		bridge(a).startToRefresh();
		assertTrue(told(a, "showErrorPageHint();"));
		assertEquals("错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A report never downloaded fails the same way and falls back to error.html.
		ReportActivity b = report(list, 1);
		assertTrue(phone.until(() -> "file:///android_asset/www/error.html".equals(page(b).getLastLoadedUrl())));
	}

	/** Offline, what the device lacks is said so; leaving offline takes no thumbnail. */
	@Test
	public void offlineMissesAndNoThumbnail() throws Exception {
		ReportActivity b = open();
		offline();
		// Offline, a missing result still counts as handled: the call returns true and a dialog
		// says nothing is stored.
		assertTrue(bridge(b).checkAndHandleRpt(MONTH, "year=2023;org_year=2023年"));
		assertEquals("本地不存在对应的结果表", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A missing drill result is handled the same way, with its own dialog after the posted
		// work runs.
		assertTrue(bridge(b).checkAndHandleDrillRpt(MONTH, Y2024 + ";month=2月;org_month=2月", "{\"dir\":\"drill_1\",\"drilllevel\":2}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("本地不存在对应的钻取结果表", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Offline with no stored result the zone calculation gives null and a toast.
		assertNull(bridge(b).getZgResult("B2", MONTH, "1", "a", "bar", "", "", "", "B", "false", "300", "200"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未找到本地钻取结果！请检查网络设置，并尝试在线获取结果！", ShadowToast.getTextOfLatestToast());
		// The page is marked as drawn, yet leaving while offline must leave no thumbnail.
		bridge(b).setLoadingTime(0, MONTH);
		b.findViewById(R.id.btn_rpt_back).performClick();
		assertTrue(b.isFinishing() && !thumb(MONTH).exists());
	}
}
