/*
 * Tests the app-detail screen and DownloadAppService end to end. setup logs in to a fresh
 * Platform, and most tests also start a store server on port 80 with the shared catalogue,
 * sometimes edited. A test syncs the catalogue into AppDao with row, opens AppDetailInfoActivity
 * with that row's extras through detail, then drives the download either by tapping the button or
 * through AppListHelper. runService hands the queued start intent to a real service instance, and
 * results are read from the button, the broadcasts, the DAO status, the plug-in version and the
 * bundles file. Static state such as Constants.progressMap and the app database survives between
 * tests, so setup clears it.
 */
package com.mellavex.esenface.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.activity.AppDetailInfoActivity;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.service.DownloadAppService;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;

import server.PlatformServer;

/** The app detail screen, the download and the install into the plug-in framework, against the store's replacement. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {
	/**
	 * The aid of the BI app in the catalogue; it keys both AppDao rows and Constants.progressMap.
	 */
	static final String BI = "b97e935ed50777dfbd2e6d05e735a933";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();
	private final AppDao dao = new AppDao();
	private Platform platform;
	private PlatformServer store;

	/**
	 * Edits the catalogue's apps array before it is served.
	 */
	interface Change {
		void on(JSONArray apps) throws Exception;
	}

	/** The store on the fixed hosts (port 80) with stubs/server/data.json, changed by change; waits while another test holds the port. */
	static PlatformServer store(Change change) throws Exception {
		// The file is read on every call, so a change never carries over to a later store.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		if (change != null) {
			change.on(data.getJSONArray("apps"));
		}
		// Tries to bind every 200 ms for up to 60 s. A BindException after the deadline is
		// rethrown, and any other exception fails at once; for example, a port freed after 1 s is
		// bound on about the sixth try.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200)) {
			try {
				return PlatformServer.start(80, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	@Before
	public void logIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// progressMap is static and outlives a test. Entries left by detailShowsDownloadUnderWay
		// would otherwise change how the install button looks in the next test.
		Constants.progressMap.clear();
		for (String aid : dao.getAids()) { // the app's database outlives a test: DatabaseManager keeps its first helper
			dao.deleteAppByAid(aid);
		}
		platform = new Platform();
		// The login must return 1; every test here needs a session.
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
		// store is null only in a test that never started one, so the null check keeps teardown
		// from failing.
		if (store != null) {
			store.stop();
		}
	}

	/** Syncs the catalogue as the applications tab does, and gives the app's row as AppDao lists it for the screens. */
	private Map<String, Object> row(String aid) {
		// Runs the sync on the test thread, so the DAO is updated before the scan below. The list
		// handed in is thrown away, and any message posted to the main looper stays queued until
		// the looper runs.
		new AppListHelper(app, new ArrayList<Map<String, Object>>(), new Handler(Looper.getMainLooper())).getListAppRunnable("phone").run();
		for (Map<String, Object> row : dao.getLocalListApp()) {
			if (aid.equals(((AppEntity) row.get("appobj")).getAid())) {
				return row;
			}
		}
		// A missing aid means the sync did not bring the app in, so the test stops here.
		throw new AssertionError("no row " + aid);
	}

	/** Opens the detail screen with the extras its code reads. */
	private Activity detail(Map<String, Object> row) throws Exception {
		Intent intent = new Intent(app, AppDetailInfoActivity.class);
		// The entity must be Serializable to go into the intent.
		intent.putExtra("appobj", (Serializable) row.get("appobj"));
		intent.putExtra("app_iconpath", (String) row.get("app_iconpath"));
		return asOnDevice(phone.start(intent));
	}

	/**
	 * A device hands the receivers that an activity registered the activity as their context (the detail screen's
	 * InstallDetailReceiver casts it); Robolectric hands them the sender's. Registers the screen's receivers again so
	 * that they get the screen, as on a device.
	 */
	private static Activity asOnDevice(final Activity screen) {
		// Goes through all receivers on the application and keeps those registered with the
		// screen's own base context, compared by identity.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.context == screen.getBaseContext()) {
				final BroadcastReceiver receiver = w.broadcastReceiver;
				// Unregisters the original first so each broadcast reaches it only once, through
				// the wrapper, which uses the same filter and passes the screen as the context.
				screen.unregisterReceiver(receiver);
				screen.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						receiver.onReceive(screen, intent);
					}
				}, w.intentFilter);
			}
		}
		return screen;
	}

	/** Runs DownloadAppService with the intent the app last started it with. */
	private ServiceController<DownloadAppService> runService(ServiceController<DownloadAppService> service) {
		// Pops the next queued service intent and fails if the app started a different service.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadAppService.class.getName(), intent.getComponent().getClassName());
		if (service == null) {
			// The first call builds and creates the service with start id 1. A later call hands
			// the new intent to the same instance with start id 2, so onCreate runs only once, as
			// with a running service.
			return Robolectric.buildService(DownloadAppService.class, intent).create().startCommand(0, 1);
		}
		return service.withIntent(intent).startCommand(0, 2);
	}

	/** What the picture view with this tag shows (Robolectric's description of its bitmap: the files drawn into it). */
	private static String shown(ViewGroup pics, String tag) {
		ImageView v = (ImageView) pics.findViewWithTag(tag);
		// A missing view or drawable gives an empty string; the cast assumes the view shows a
		// BitmapDrawable.
		Bitmap b = v == null || v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b == null ? "" : shadowOf(b).getDescription();
	}

	/**
	 * The broadcast list builds up over the whole test, so this returns every progress broadcast
	 * so far, in the order they were sent.
	 */
	private List<Intent> progress() {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.DOWNLOAD_RECEIVER".equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void detailShowsAppAndCachesScreenshots() throws Exception {
		store = store(null);
		Activity detail = detail(row(BI));
		ViewGroup pics = (ViewGroup) detail.findViewById(R.id.image_group);
		// Screenshots load in the background, so it waits until exactly two picture views exist
		// and each shows its own file.
		assertTrue(phone.until(() -> pics.getChildCount() == 2 && shown(pics, "bi_1.png").contains("/app/com.mellavex.bi/bi_1.png")
				&& shown(pics, "bi_2.png").contains("/app/com.mellavex.bi/bi_2.png")));
		// The fragment must appear as consecutive visible lines: name, version, size, button
		// label, then description.
		assertTrue(phone.texts(), phone.texts().contains("移动分析\n版本: v1.0.35\n大小:45.0M\n安装\n在手机上查看分析报表和门户。\n"));
		// Byte equality shows the screenshots are cached unchanged in the app's folder on external
		// storage.
		File cache = new File(new FileUtil().getSDPATH(), "app/com.mellavex.bi");
		for (String pic : new String[] { "bi_1.png", "bi_2.png" }) {
			assertArrayEquals(Files.readAllBytes(new File("stubs/server/apps", pic).toPath()),
					Files.readAllBytes(new File(cache, pic).toPath()));
		}
	}

	@Test
	public void installFromDetailOpensAndUpdates() throws Exception {
		store = store(null);
		Activity detail = detail(row(BI));
		TextView button = (TextView) detail.findViewById(R.id.btn_install);
		button.performClick();
		// The label changes on the tap itself, before the service has run, because the start is
		// only queued.
		assertEquals("等待下载", button.getText().toString());
		// The controller is kept so the later update reuses the same service instance.
		ServiceController<DownloadAppService> service = runService(null);
		assertTrue(phone.until(() -> "打开".equals(button.getText().toString())));
		assertEquals("1.0.35", AppUtil.getPluginVersion("com.mellavex.bi"));
		assertEquals("1", dao.getStatusByAid(BI));
		// The bundle list starts with the package, display name and version, separated by tabs.
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "apkplug/bundles.txt").toPath()), StandardCharsets.UTF_8)
				.startsWith("com.mellavex.bi\t移动分析\t1.0.35\t"));
		List<Intent> progress = progress();
		// The first broadcast reports 0 and not finished; the last one names the downloaded file
		// and reports 100 and finished.
		assertEquals(0, progress.get(0).getIntExtra("progress", -1));
		assertFalse(progress.get(0).getBooleanExtra("isFinish", true));
		Intent last = progress.get(progress.size() - 1);
		assertEquals("移动分析_phone_android_1.0.35.apk", last.getStringExtra("appFileName"));
		assertEquals(100, last.getIntExtra("progress", -1));
		assertTrue(last.getBooleanExtra("isFinish", false));

		Thread.sleep(1000); // the button takes no second tap within a second
		button.performClick();
		// Once installed, the same button opens the module, passing the user id and the current
		// session.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.mellavex.bi.MainActivity", open.getComponent().getClassName());
		assertEquals("demo", open.getStringExtra("esen_id"));
		assertEquals(Constants.sessionId, open.getStringExtra("esen_sessionid"));

		// The store now offers 1.0.36: the sync marks it, and the update installs over 1.0.35.
		store.stop();
		// The old store must stop first to free port 80, or store() would wait out its 60 s. The
		// new catalogue gives the first app, BI, version 1.0.36 and a matching apk.
		store = store(apps -> apps.getJSONObject(0).put("version", "1.0.36").put("apk", "bi_1.0.36.apk"));
		AppEntity newer = (AppEntity) row(BI).get("appobj");
		// After syncing against the newer catalogue the row's status becomes "2", and the update
		// then runs in "update" mode without the UI.
		assertEquals("2", dao.getStatusByAid(BI));
		new AppListHelper(app).bindDownloadAppService(newer, "update", AppListHelper.getAppFileName(newer), "phone");
		runService(service);
		// The update is done when the plug-in reports 1.0.36 and the status is back to "1".
		assertTrue(phone.until(() -> "1.0.36".equals(AppUtil.getPluginVersion("com.mellavex.bi"))
				&& "1".equals(dao.getStatusByAid(BI))));
		// One bundle only: the update replaced 1.0.35 instead of adding a second one.
		assertEquals(1, AppUtil.getInstalledBundles().size());
	}

	@Test
	public void failedDownloadInstallsNothing() throws Exception {
		// The store has no file under the name the app asks for (bi_1.0.35.apk).
		store = store(apps -> apps.getJSONObject(0).put("apk", "bi_1.0.36.apk"));
		Activity detail = detail(row(BI));
		TextView button = (TextView) detail.findViewById(R.id.btn_install);
		button.performClick();
		runService(null);
		// Waits for the failure broadcast: more than one progress broadcast, the last with
		// isConnect false. The default of true keeps a broadcast without that extra from counting
		// as a failure.
		assertTrue(phone.until(() -> progress().size() > 1 && !progress().get(progress().size() - 1).getBooleanExtra("isConnect", true)));
		// Gives the screen 100 ms of looper time to handle that broadcast.
		phone.run(java.time.Duration.ofMillis(100));
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.progress_horizontal).getVisibility());
		// After the failure the progress entry is gone, nothing is installed and the status is
		// "0", so the app can be installed again.
		assertFalse(Constants.progressMap.containsKey(BI));
		assertFalse(AppUtil.isAvilible(app, "com.mellavex.bi"));
		assertEquals("0", dao.getStatusByAid(BI));
	}

	@Test
	public void detailShowsDownloadUnderWay() throws Exception {
		store = store(null);
		Map<String, Object> row = row(BI);
		// An entry for the other catalogue app is added so the screen is shown to read only its
		// own aid. A value of -2 for BI gives the waiting label and a disabled button.
		Constants.progressMap.put("791aa3b415e162b1a5779576f9c45171", 70);
		Constants.progressMap.put(BI, -2);
		TextView button = (TextView) detail(row).findViewById(R.id.btn_install);
		assertEquals("等待下载", button.getText().toString());
		assertFalse(button.isEnabled());

		// A progress value of 40 on a second screen hides the button and shows the bar at 40 with
		// the text "40%"; detail replaces phone.current.
		Constants.progressMap.put(BI, 40);
		Activity detail = detail(row);
		assertEquals(View.GONE, detail.findViewById(R.id.btn_install).getVisibility());
		assertEquals(40, ((ProgressBar) detail.findViewById(R.id.progress_horizontal)).getProgress());
		assertEquals("40%", ((TextView) detail.findViewById(R.id.install_progress)).getText().toString());
	}
}
