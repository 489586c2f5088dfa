/*
 * Drives the app under Robolectric for the login tests. Each test instance gets its own Platform
 * and Phone and starts screens through launch or laterStart. It then acts on phone.current with
 * type, click, row and confirm, and checks the result with reach, toast and ping. Every wait goes
 * through phone.until: reach and confirm assert on its boolean result, while toast hands it back
 * to the caller. Views are searched from the current activity's decor view, so the helpers act
 * only on the activity phone.current holds at that moment.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.login.activity.IndexActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

/** The login area's tests: the replacement server, the phone, and what a user does on the screens. */
abstract class AppRun {
	final Platform platform;
	final Phone phone = new Phone();
	final Application app = RuntimeEnvironment.getApplication();

	AppRun() throws Exception {
		platform = new Platform();
	}

	@After
	public void stopServer() {
		// Stops only the server of the platform the constructor made; a test that replaces or adds
		// platforms stops those itself.
		platform.server.stop();
	}

	/** A start from the launcher after an earlier run stored the user's server as the default one. */
	Activity laterStart(String user, String password, Class<? extends Activity> reached) throws Exception {
		// Without this call, as in FirstStartTest, the same launch ends on GuideActivity; with it
		// and a stored user the start goes on to log in.
		Util.setVersionToSharedPreferences();
		platform.store(user, password);
		return launch(reached);
	}

	Activity launch(Class<? extends Activity> reached) throws Exception {
		// Every start enters through IndexActivity; the fixed four-second run happens whatever
		// screen is awaited, and reach then keeps waiting through phone.until.
		phone.start(new Intent(app, IndexActivity.class));
		phone.run(Duration.ofSeconds(4));
		return reach(reached);
	}

	/** Waits for the app's background work until the screen shows. */
	Activity reach(Class<? extends Activity> screen) throws Exception {
		// isInstance lets a subclass of the screen count too; the activity returned is the one
		// current when the wait ended.
		assertTrue("not on " + screen.getSimpleName(), phone.until(() -> screen.isInstance(phone.current)));
		return phone.current;
	}

	/** Waits for the app's dialog with this message and taps its positive button. */
	void confirm(String message) throws Exception {
		// Only the latest dialog is checked, and String.valueOf turns a missing message into
		// "null", so an older dialog with the same text never matches.
		assertTrue(message, phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the phone with no added time, so the work the click queued is done before the
		// caller looks at phone.current.
		phone.run(Duration.ZERO);
	}

	/**
	 * Returns the wait's result instead of asserting, and only the latest toast's text counts, so
	 * a matching toast followed by another one is missed.
	 */
	boolean toast(String text) throws Exception {
		return phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	void type(int id, String text) {
		((EditText) phone.current.findViewById(id)).setText(text);
	}

	void typeHint(String hint, String text) {
		((EditText) find(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())))).setText(text);
	}

	/** Clicks the view showing this text (or the clickable row or link holding it). */
	void click(String text) {
		View v = find(f -> f instanceof TextView && text.equals(((TextView) f).getText().toString()));
		// Climbs from the matched TextView to its nearest clickable ancestor, so a label inside a
		// clickable row or button layout clicks that container.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Taps row i of a list. */
	void row(int listId, int i) {
		ListView lv = (ListView) phone.current.findViewById(listId);
		// Builds a fresh row view through the adapter, with no recycled view, and passes i as both
		// position and id so the list calls its item-click listener.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Pings the server with a session, as NetworkStateService does; "success" while the session lives. */
	static String ping(String url, String session) {
		// The session is written to the shared Constants.sessionId and stays there after the call,
		// so callers that need the app's own session read it first.
		Constants.sessionId = session;
		return Util.getStringFromURL(url + "esmain/mobileplatform.do",
				new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("act", "ping"))));
	}

	private View find(Predicate<View> test) {
		View v = find(phone.current.getWindow().getDecorView(), test);
		assertNotNull("not on the screen", v);
		return v;
	}

	private static View find(View v, Predicate<View> test) {
		// A view that is not VISIBLE stops the search for its whole subtree, so text inside a
		// hidden or gone layout is never found.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (test.test(v)) {
			return v;
		}
		// Depth-first in child order, and the first match wins; the instanceof test in the loop
		// condition gives plain views no children to visit.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), test);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
