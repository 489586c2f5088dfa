/*
 * Runs the feedback screen and the update check against the product-service replacement that
 * ProductService sets up. Feedback is checked on the device before anything reaches the server. An
 * update check either says the app is current or, when the offered version has no file, ends with
 * the progress dialog closed and no screen started.
 */
package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mellavex.esenface.R;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;

/** Feedback to feedback.example; the update check's other outcomes on update.example. */
@RunWith(RobolectricTestRunner.class)
public class ProductServiceTest extends ProductService {
	/** Opens the feedback screen, types the address and text and sends them. */
	private void send(String email, String text) throws Exception {
		phone.start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
		((EditText) phone.current.findViewById(R.id.feed_contact)).setText(email);
		((EditText) phone.current.findViewById(R.id.feed_content)).setText(text);
		phone.current.findViewById(R.id.ok_btn).performClick();
	}

	@Test
	public void feedbackSendsAddressAndTextOrSaysWhatIsWrong() throws Exception {
		send("demo", "更多报表");
		assertTrue(SettingsTest.toast(phone, "邮箱格式错误"));
		send("demo@example.com", "");
		assertTrue(SettingsTest.toast(phone, "请输入反馈内容"));
		JSONArray got = product().getJSONArray("feedback");
		// Both refused sends left the server's feedback list empty.
		assertEquals(0, got.length());
		send("demo@example.com", "希望增加更多报表");
		assertTrue(SettingsTest.toast(phone, "发送成功"));
		// After a successful send the feedback screen closes, leaving the settings screen current.
		assertEquals(PersonalSettingActivity.class, phone.current.getClass());
		// The same array object read before the valid send is checked after it.
		JSONObject sent = got.getJSONObject(0);
		assertEquals("demo@example.com|希望增加更多报表|android",
				sent.getString("email") + "|" + sent.getString("content") + "|" + sent.getString("os"));
	}

	@Test
	public void noNewerVersionSaysCurrentAndFailedDownloadClosesDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Makes ActivityManager report the settings screen as the top task, for code that checks
		// which screen is in front.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone's screen on top
		top.topActivity = new ComponentName(app, PersonalSettingActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		check();
		assertTrue(SettingsTest.toast(phone, "当前已是最新版本"));
		// A newer version with no file, so its download fails.
		hold("1.2", null);
		check();
		ProgressDialog bar = download("1.2");
		assertTrue(phone.until(() -> !bar.isShowing()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// No activity is started after the failed download.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
