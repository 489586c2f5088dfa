/*
 * Shared set-up for the report screen tests: each test gets its own Platform server, logs in to
 * it, and reaches a report the way a user does, through the applications tab, a portal and the
 * report list. Because no script runs in the WebView, the helpers act as the page would: they fire
 * onPageFinished, call the "JsInterface" bridge directly, and wait with Phone.until for the script
 * the app evaluates back. follow starts whatever activity the app last asked for and keeps its
 * controller in the controller field. phone.current is set to it. offline cuts the network both at
 * the system service and in the app's own flag.
 */
package com.mellavex.bi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mellavex.bi.JavascriptInterface4Bi;
import com.mellavex.bi.ReportActivity;
import com.mellavex.bi.ReportListActivity;
import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.file.FileUtil;
import com.mellavex.util.AppConst;
import com.mellavex.util.Util;

import server.PlatformServer;

/** The report screen reached as a user does; no script runs, so a test calls the bridge "JsInterface" as index.html would. */
public abstract class ReportScreen {
	/**
	 * Y2024 is the parameter string for year 2024 in the key=value;org_key=caption form that the
	 * bridge methods and StrFunc.getParamsHash take.
	 */
	static final String MONTH = "EBI_SALES_MONTH", Y2024 = "year=2024;org_year=2024年";
	final Application app = RuntimeEnvironment.getApplication();
	final Phone phone = new Phone();
	Platform platform;
	/**
	 * Holds the controller of the last activity follow started, and follow replaces it each time.
	 * A test that needs an earlier activity's controller must copy it before the next follow.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void start() throws Exception {
		// Storage is reported as mounted because the app keeps its reports and images under
		// FileUtil.getSdPath().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		platform = new Platform();
		// Each test's server has its own address, set before login so every request goes there.
		AppConst.serverUrl = platform.url; // never the built-in address
		// A login result of 1 is what the test takes as success; anything else stops the test
		// before a screen opens.
		assertEquals(1, platform.login("demo", "demo123"));
		Constants.isNetConnect = true;
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** Enters BI from the applications tab and opens the portal at the position. */
	ReportListActivity list(int portal) throws Exception {
		AppUtil.openApp("com.mellavex.bi", "com.mellavex.bi.MainActivity", Robolectric.setupActivity(Activity.class));
		// Waits 100 ms on the phone and looks up the portal grid on the activity that is then
		// current.
		GridView portals = grid(phone.run(Duration.ofMillis(100)), R.id.portal_gridview);
		assertTrue(phone.until(() -> portals.getChildCount() == 2));
		shadowOf(portals).performItemClick(portal);
		// No action is passed, so the next intent is started as it is, without the action and
		// position check or a lookup.
		ReportListActivity list = (ReportListActivity) follow(null, -1);
		assertTrue(phone.until(() -> grid(list, R.id.report_list_gridview).getChildCount() > 0));
		return list;
	}

	static GridView grid(Activity a, int id) {
		return ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
	}

	/** Clicks the report at the position in the list. */
	ReportActivity report(ReportListActivity list, int position) throws Exception {
		shadowOf(grid(list, R.id.report_list_gridview)).performItemClick(position);
		return (ReportActivity) follow("com.mellavex.bi.subactivity1", position);
	}

	/** The first report of the first portal, shown. */
	ReportActivity open() throws Exception {
		ReportActivity a = report(list(0), 0);
		ready(a);
		return a;
	}

	/** The report's thumbnail in its portal's folder, and the report's own folder. */
	static File thumb(String rptid) {
		// Turns the trailing slash of the report folder into ".jpg": ".../portal/report/" becomes
		// ".../portal/report.jpg", so the thumbnail sits beside the folder in the portal's folder.
		return new File(reportDir(rptid).replaceFirst("/$", ".jpg"));
	}

	static String reportDir(String rptid) {
		// The portal folder is named by Util.getMD5Str of the portal caption and the report folder
		// by Util.getMD5Str of the report id, under the server id.
		return FileUtil.getSdPath() + AppConst.serverId + "/" + Util.getMD5Str("销售分析") + "/" + Util.getMD5Str(rptid) + "/";
	}

	/** Starts the activity the app asked for (checking the action and report position), resolving it as the system does. */
	Activity follow(String action, int position) throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		if (action != null) {
			// Action and position are compared as one string so a failure shows both values.
			assertEquals(action + "|" + position, next.getAction() + "|" + next.getIntExtra("portal_index", -1));
			// The app starts reports by action alone; the package manager finds the activity
			// class, since buildActivity needs a component.
			ResolveInfo found = app.getPackageManager().resolveActivity(next, 0);
			next.setComponent(new ComponentName(found.activityInfo.packageName, found.activityInfo.name));
		}
		controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		// Runs what the new activity posted to the main looper during setup before the test looks
		// at it.
		shadowOf(Looper.getMainLooper()).idle();
		return phone.current = controller.get();
	}

	/** The page has loaded; waits for deviceReady and reads the report as the page then does. */
	JSONObject ready(ReportActivity a) throws Exception {
		// No page loads under Robolectric, so the finished callback is called by hand with the URL
		// that was loaded.
		page(a).getWebViewClient().onPageFinished(web(a), page(a).getLastLoadedUrl());
		assertTrue(told(a, "deviceReady()"));
		return new JSONObject(bridge(a).getRptJsonStr());
	}

	/** Waits for the page to be told to show new data, and reads the report as the page does. */
	JSONObject shown(ReportActivity a) throws Exception {
		assertTrue(told(a, "refreshPage();deviceReady()"));
		// Replaces the last evaluated script with an empty one, so a later told for the same
		// script waits for a new call instead of matching this one.
		web(a).evaluateJavascript("", null); // the page has done it
		return new JSONObject(bridge(a).getRptJsonStr()).getJSONObject("rpt");
	}

	/** Whether the app tells the page the script (the last one it ran) before long. */
	boolean told(Activity a, String script) throws Exception {
		// Only the last evaluated script counts; if the app evaluates something else after it, the
		// wait goes on until Phone.until gives up.
		return phone.until(() -> script.equals(page(a).getLastEvaluatedJavascript()));
	}

	/** Calls requestServer as the page does; checks the status its callback got and gives the JSON. */
	JSONObject request(ReportActivity a, String act, String params, String status) throws Exception {
		String id = bridge(a).requestServer(act, params, "onCalcReport");
		// The callback is expected as onCalcReport("id","status",<quoted JSON>), so the prefix
		// fixes both the request id and the status.
		String call = "onCalcReport(" + JSONObject.quote(id) + "," + JSONObject.quote(status) + ",";
		assertTrue(phone.until(() -> String.valueOf(page(a).getLastEvaluatedJavascript()).startsWith(call)));
		String js = page(a).getLastEvaluatedJavascript();
		// The rest of the script, without its closing bracket, is one quoted JSON string; wrapping
		// it in brackets lets JSONArray unquote it, and getString(0) gives the JSON text to parse.
		// For example, onCalcReport("7","1","{\"a\":1}") gives {"a":1}.
		return new JSONObject(new JSONArray("[" + js.substring(call.length(), js.length() - 1) + "]").getString(0));
	}

	static WebView web(Activity a) {
		return find(a.getWindow().getDecorView(), WebView.class);
	}

	static ShadowWebView page(Activity a) {
		return shadowOf(find(a.getWindow().getDecorView(), WebView.class));
	}

	static JavascriptInterface4Bi bridge(Activity a) {
		return (JavascriptInterface4Bi) page(a).getJavascriptInterface("JsInterface");
	}

	static <T> T find(View v, Class<T> cls) {
		// Depth-first: a view that already matches is not searched, and the loop stops at the
		// first child subtree that holds a match.
		for (int i = 0; !cls.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		// Null when neither the view nor any descendant is of the class.
		return cls.isInstance(v) ? cls.cast(v) : null;
	}

	/** The server's field (data, sessions). */
	Object server(String name) throws Exception {
		// The server field is private, so it is read by reflection from the test's own
		// PlatformServer.
		Field f = PlatformServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(platform.server);
	}

	void offline() {
		// Both the system's active network and the app's online flag are cleared, since the app
		// may check either.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NetworkStateService.setIsOnline(false);
	}
}
