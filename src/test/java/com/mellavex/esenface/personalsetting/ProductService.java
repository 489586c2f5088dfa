/*
 * Shared setup for tests of the vendor's product service. Each test logs in to the platform
 * replacement and gets a second replacement on port 80 that answers the feedback and update
 * requests. hold adds an update to that server's data, check taps the update row, and download
 * accepts the offer and runs the download service by hand.
 */
package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.service.DownloadEsenfaceService;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;

import server.PlatformServer;

/** Logged in, with the vendor's product service (feedback.example, update.example) on port 80 of this machine. */
public abstract class ProductService {
	final Phone phone = new Phone();
	private Platform platform;
	private PlatformServer product;

	@Before
	public void start() throws Exception {
		platform = new Platform();
		// Port 80, where the app reaches the product service; it is started before login, from the
		// same data file.
		product = PlatformServer.start(80, new File("stubs/server/data.json"));
		assertEquals(1, platform.login("demo", "demo123"));
		// Code that checks the storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		// Null when the start above threw before assigning it, since @After still runs.
		if (product != null) {
			product.stop();
		}
		platform.stop();
	}

	/** The product service's data (the replacement keeps what it gets in it). */
	JSONObject product() throws Exception {
		return product.data().getJSONObject("product");
	}

	/** Puts a version of the app on update.example, with its file's bytes or with none. */
	void hold(String version, byte[] apk) throws Exception {
		// putOpt with a null value adds no apk key, so hold(version, null) offers a version with
		// no file to download.
		product().getJSONArray("versions").put(new JSONObject().put("version", version).put("device", "phone")
				.put("packagename", RuntimeEnvironment.getApplication().getPackageName())
				.putOpt("apk", apk == null ? null : Base64.getEncoder().encodeToString(apk)));
	}

	/** Taps "check for update" on the settings screen. */
	void check() throws Exception {
		SettingsTest.row(phone.start(SettingsTest.settings()), R.id.lv2, 2);
	}

	/** Accepts the offered version and runs the download service that the app starts. */
	ProgressDialog download(String version) throws Exception {
		assertTrue(phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertEquals("检测到新版本v" + version + ",点击确定,开始更新",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		SettingsTest.confirm();
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CheckUpdateHelper.ACTION_FILE_DOWMLOADMAIN_SERVICE, service.getAction());
		// Robolectric records started services without running them, so the service is built and
		// given its start command here.
		Robolectric.buildService(DownloadEsenfaceService.class, service).create().startCommand(0, 1);
		return bar;
	}
}
