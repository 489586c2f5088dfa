package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.service.DownloadEsenfaceService;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;

import server.PlatformServer;

/** Checking for an update on update.example (port 80 of this machine) and downloading it. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
	private final Phone phone = new Phone();
	private Platform platform;
	private PlatformServer product;

	@Before
	public void start() throws Exception {
		platform = new Platform();
		product = PlatformServer.start(80, new File("stubs/server/data.json"));
		assertEquals(1, platform.login("demo", "demo123"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		if (product != null) {
			product.stop();
		}
		platform.stop();
	}

	/** Puts a version of the app on update.example, with its file's bytes or with none. */
	private void hold(String version, byte[] apk) throws Exception {
		JSONObject held = new JSONObject().put("packagename", RuntimeEnvironment.getApplication().getPackageName()).put("device", "phone")
				.put("version", version);
		if (apk != null) {
			held.put("apk", Base64.getEncoder().encodeToString(apk));
		}
		FeedbackTest.product(product).getJSONArray("versions").put(held);
	}

	/** Taps "check for update" on the settings screen. */
	private void check() throws Exception {
		SettingsTest.row(phone.start(SettingsTest.settings()), R.id.lv2, 2);
	}

	/** Accepts the offered version and runs the download service that the app starts. */
	private ProgressDialog download(String version) throws Exception {
		assertTrue(phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本v" + version + ",点击确定,开始更新", shadowOf(offer).getMessage().toString());
		SettingsTest.confirm();
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CheckUpdateHelper.ACTION_FILE_DOWMLOADMAIN_SERVICE, service.getAction());
		Robolectric.buildService(DownloadEsenfaceService.class, service).create().startCommand(0, 1);
		return bar;
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
		byte[] apk = new byte[50000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		hold("1.1", apk);
		final AtomicBoolean exit = new AtomicBoolean();
		// After handing the file on, EsenApplication ends the process (System.exit on its own threads,
		// whose refusal then reaches the app's CrashHandler, which exits too): the app's exits are
		// refused and noted, so the test JVM lives on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				String stack = Arrays.toString(Thread.currentThread().getStackTrace());
				if (stack.contains("com.mellavex.esenface.")) {
					if (stack.contains(EsenApplication.class.getName())) {
						exit.set(true);
					}
					throw new SecurityException("the app's exit");
				}
			}
		});
		check();
		ProgressDialog bar = download("1.1");
		Intent install = SettingsTest.started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertEquals("esenface_1.1.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100); // the steps reached the dialog
		assertFalse(bar.isShowing());
		assertTrue(phone.until(exit::get));
	}

	@Test
	public void noNewerVersionSaysCurrentAndFailedDownloadClosesDialog() throws Exception {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), PersonalSettingActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		check();
		assertTrue(SettingsTest.toast(phone, "当前已是最新版本"));
		hold("1.2", null);
		check();
		ProgressDialog bar = download("1.2");
		assertTrue(phone.until(() -> !bar.isShowing()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
