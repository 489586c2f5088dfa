/*
 * Exercises the gesture password screens under Robolectric: setting a pattern by drawing it twice,
 * unlocking after a stored login, and the forgot path and the lockout. draw turns a list of pad
 * points into touch events on the tracking view. Each stored pattern is checked by decoding it
 * with DESede and the key from SEED. Error counts and wait times are read straight from the
 * gesture preferences the app writes.
 */
package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.login.activity.IndexActivity;
import com.mellavex.esenface.login.activity.LoginActivity;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.gesturepassword.activity.GestureEditActivity;
import com.mellavex.esenface.personalsetting.gesturepassword.activity.GesturePasswordActivity;
import com.mellavex.esenface.personalsetting.gesturepassword.activity.GestureVerifyActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DESede;
import com.mellavex.esenface.util.util.Util;

/** The gesture password: setting it, unlocking with it after the login, and its lockout. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	/**
	 * Key seed used both to encode patterns stored here and to decode what the app stored; with a
	 * different seed, the decode in the first test would not give back the drawn points.
	 */
	private static final String SEED = "GESTURE_KEY_SEED_PLACEHOLDER"; // the code's own placeholder seed
	private final Phone phone = new Phone();

	/** Draws through the pad's points (1..9) with a finger. */
	private static void draw(Activity a, int... points) {
		ViewGroup box = (ViewGroup) a.findViewById(R.id.gesture_container);
		ViewGroup pad = (ViewGroup) box.getChildAt(0);
		// Runs points.length + 1 times: for 1, 2, 3, 6 it sends DOWN at 1, MOVE at 2, 3 and 6,
		// then UP again at 6, because Math.min clamps the last index.
		for (int i = 0; i <= points.length; i++) {
			// Points are numbered 1 to 9 and the pad's children from 0, hence the minus one.
			View p = pad.getChildAt(points[Math.min(i, points.length - 1)] - 1);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < points.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// Events go to the container's second child, at the centre of each point's view.
			box.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (p.getLeft() + p.getRight()) / 2f,
					(p.getTop() + p.getBottom()) / 2f, 0));
		}
	}

	private static String tip(Activity a) {
		return ((TextView) a.findViewById(R.id.text_tip)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PLACE_GestruePwd, Context.MODE_PRIVATE);
	}

	@Test
	public void turnOnSetByDrawingTwiceTurnOff() throws Exception {
		Activity screen = phone.start(new Intent(RuntimeEnvironment.getApplication(), GesturePasswordActivity.class));
		Switch on = (Switch) screen.findViewById(R.id.gesturepwd_switcher);
		View set = screen.findViewById(R.id.set_gpwd_btn);
		on.performClick();
		set.performClick();
		Activity edit = phone.run(Duration.ofMillis(100));
		assertEquals(GestureEditActivity.class, edit.getClass());
		draw(edit, 1, 2, 3, 6);
		draw(edit, 1, 4, 7, 8);
		// Two different patterns show the mismatch tip and store nothing.
		assertEquals("与上一次绘制不一致，请重新绘制", tip(edit));
		assertFalse(Util.isSetGesturePwd());
		// Lets the pad reset after the mismatch before drawing again.
		phone.run(Duration.ofSeconds(2));
		draw(edit, 1, 2, 3, 6);
		draw(edit, 1, 2, 3, 6);
		assertTrue(edit.isFinishing());
		// The stored value is the encrypted string of the drawn point numbers, so 1, 2, 3, 6
		// decodes to 1236.
		assertEquals("1236", DESede.decode(Util.getGesturePwd(), new DESede().getKey(SEED)));
		on.performClick();
		// Switching off clears the stored pattern and hides the set button.
		assertFalse(Util.isSetGesturePwd());
		assertEquals(View.INVISIBLE, set.getVisibility());
	}

	@Test
	public void loginGoesThroughGestureToMain() throws Exception {
		Platform platform = new Platform();
		try {
			Util.setVersionToSharedPreferences(); // not the first start
			// Stored credentials let the start screen log in by itself and then ask for the
			// gesture.
			platform.store("demo", "demo123");
			Util.setGesturePwd(DESede.encode("1236", new DESede().getKey(SEED)));
			phone.start(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
			assertTrue(phone.until(() -> phone.current instanceof GestureVerifyActivity));
			draw(phone.current, 1, 2, 3);
			assertEquals("密码错误", tip(phone.current));
			assertEquals(1, prefs().getInt(Constants.Name_GestruePwd_ErrorCount, 0));
			draw(phone.current, 1, 2, 3, 6);
			assertEquals(EsenMainActivity.class.getName(), SettingsTest.started().getComponent().getClassName());
			// Because the default here is -1, reading 0 shows the count was written back as 0
			// rather than left absent.
			assertEquals(0, prefs().getInt(Constants.Name_GestruePwd_ErrorCount, -1));
		} finally {
			platform.stop();
		}
	}

	@Test
	public void forgotGoesToLoginAndWrongGesturesLockOutWithCountdown() throws Exception {
		Util.setGesturePwd(DESede.encode("1236", new DESede().getKey(SEED)));
		Intent open = new Intent(RuntimeEnvironment.getApplication(), GestureVerifyActivity.class);
		SettingsTest.click(phone.start(open), "忘记手势密码？");
		SettingsTest.confirm();
		Intent login = SettingsTest.started();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// These extras tell the login screen that the gesture was abandoned and the pattern is to
		// be reset.
		assertEquals("fail", login.getStringExtra("loginflag"));
		assertEquals("yes", login.getStringExtra("reset"));

		Activity verify = phone.start(open);
		draw(verify, 1, 5, 9);
		draw(verify, 1, 5, 9);
		// Two errors bring no wait yet.
		assertEquals(0, prefs().getLong(Constants.Name_GestruePwd_Waittime, 0));
		draw(verify, 1, 5, 9);
		assertEquals(3, prefs().getInt(Constants.Name_GestruePwd_ErrorCount, 0));
		// The third error starts a 5-second lockout.
		assertEquals(5, prefs().getLong(Constants.Name_GestruePwd_Waittime, 0));
		assertTrue(phone.until(() -> "请等待5秒后重试...".equals(countdown())));
		// The dialog's countdown drops as the looper runs.
		assertTrue(phone.until(() -> "请等待4秒后重试...".equals(countdown())));
		draw(verify, 1, 5, 9);
		// A wrong pattern during the lockout raises the wait to 10 seconds.
		assertEquals(10, prefs().getLong(Constants.Name_GestruePwd_Waittime, 0));
		assertTrue(phone.until(() -> "请等待10秒后重试...".equals(countdown())));
	}

	private static String countdown() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_test)).getText().toString();
	}
}
