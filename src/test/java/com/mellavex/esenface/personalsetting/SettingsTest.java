/*
 * Tests the settings screen after logging in to the platform replacement, and holds the UI helpers
 * that the other settings tests share. row clicks a list row, click finds a view by its text,
 * confirm presses a dialog's positive button, toast waits for a toast, and started pumps the
 * looper until an activity start is recorded. Started activities are recorded but never launched,
 * so each check reads the intent, not the new screen.
 */
package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.personalsetting.gesturepassword.activity.GesturePasswordActivity;
import com.mellavex.esenface.personalsetting.personalinfo.PersonalInfoActivity;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

/** The settings screen, its rows, About and logging out, against the platform server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Platform platform;
	private final Phone phone = new Phone();

	@Before
	public void login() throws Exception {
		platform = new Platform();
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** The settings screen, as the main screen's settings button opens it. */
	static Intent settings() {
		return new Intent(RuntimeEnvironment.getApplication(), PersonalSettingActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	static void row(Activity a, int listId, int i) {
		ListView lv = (ListView) a.findViewById(listId);
		// Builds a fresh row view and passes the index as both position and id, so the listener
		// sees the row as if tapped.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Each row's caption/tip, as the list shows them. */
	private static String rows(Activity a, int listId) {
		ListView lv = (ListView) a.findViewById(listId);
		String rows = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Caption, then tip, each row closed by a bar, so two rows read as a/b|c/d|.
			rows += ((TextView) v.findViewById(R.id.app_title)).getText() + "/"
					+ ((TextView) v.findViewById(R.id.app_tips)).getText() + "|";
		}
		return rows;
	}

	/** Clicks the view showing this text (or the row holding it). */
	static void click(Activity a, String text) {
		// Depth-first from the window's root; the first TextView whose whole text matches wins.
		View v = find(a.getWindow().getDecorView(), text);
		// Climbs to the nearest clickable ancestor, for text views that take no clicks themselves.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		View found = null;
		// The loop stops at the first match and does not run for a view that is not a group.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = find(((ViewGroup) v).getChildAt(i), text);
		}
		return found;
	}

	/** Confirms the dialog on top. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button's listener posted, such as starting the next activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean toast(Phone phone, String text) throws Exception {
		return phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper until the app starts an activity (10 s at most), without starting it. */
	static Intent started() throws Exception {
		// Each of up to 200 rounds gives background threads 20 ms of real time and then runs the
		// looper for 50 ms, which adds up to 10 s of looper time.
		for (int i = 0; i < 200; i++) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Null when nothing was started in time, and callers then fail when they read its
		// component.
		return null;
	}

	@Test
	public void rowsListedAndEachOpensItsScreen() throws Exception {
		Activity screen = phone.start(settings());
		// The server row's tip counts the servers stored on the device, the gesture row says none
		// is set, and the update row shows the app's version.
		assertEquals("服务器管理/已添加" + new ServerDao().getServerCount() + "台服务器|个人信息/查看个人信息|手势密码/未设置|"
				+ "意见反馈/提出您的意见和建议|关于我们/了解数智精灵|检查更新/" + Util.getAppVersion(screen) + "|",
				rows(screen, R.id.lv1) + rows(screen, R.id.lv2));
		assertEquals("退出当前帐号", ((TextView) screen.findViewById(R.id.txt_exit)).getText().toString());
		Object[][] opens = { { R.id.lv1, 0, ServerManagerActivity.class }, { R.id.lv1, 1, PersonalInfoActivity.class },
				{ R.id.lv1, 2, GesturePasswordActivity.class }, { R.id.lv2, 0, FeedbackActivity.class },
				{ R.id.lv2, 1, AboutActivity.class } };
		for (Object[] open : opens) {
			// Starts the screen again for each row, since a row click may move away from it.
			row(phone.start(settings()), (int) open[0], (int) open[1]);
			assertEquals(((Class<?>) open[2]).getName(), started().getComponent().getClassName());
		}
	}

	@Test
	public void aboutShowsTheShippedPage() throws Exception {
		row(phone.start(settings()), R.id.lv2, 1);
		Activity about = phone.run(Duration.ofMillis(100));
		// About loads a page shipped in the app's assets.
		assertEquals("file:///android_asset/www2/web/about.html",
				shadowOf((WebView) about.findViewById(R.id.about_txt)).getLastLoadedUrl());
		String html = new String(about.getAssets().open("www2/web/about.html").readAllBytes(), "UTF-8");
		// The page must carry the current app version.
		assertTrue(html, html.contains("数智精灵") && html.contains("版本 " + Util.getAppVersion(about)));
	}

	@Test
	public void logOutEndsSessionAndOpensServerManager() throws Exception {
		String session = Constants.sessionId;
		click(phone.start(settings()), "退出当前帐号");
		confirm();
		assertEquals(ServerManagerActivity.class.getName(), started().getComponent().getClassName());
		// Logging out clears the default server, and the server manager opens.
		assertNull(new ServerDao().getDefaultServer());
		// Restores the old session so the ping sends it; a nosession answer shows that the logout
		// ended the session on the server.
		Constants.sessionId = session;
		assertEquals("nosession", Util.getStringFromURL(platform.url + "esmain/mobileplatform.do",
				Arrays.asList(new BasicNameValuePair("act", "ping"))));
	}
}
