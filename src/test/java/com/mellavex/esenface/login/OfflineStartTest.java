/*
 * Starts a stored user with no active network and checks the offline login's state and its banner.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.util.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest extends AppRun {
	public OfflineStartTest() throws Exception {
	}

	/** Job 5: with no network the start logs in offline to the main screen with the stored server, and the banner says so. */
	@Test
	public void noNetworkLogsInOffline() throws Exception {
		// With a null active network info, the connectivity manager reports no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		laterStart("demo", "demo123", EsenMainActivity.class);
		assertEquals("false demo " + platform.url, Constants.isNetConnect + " " + Constants.userId + " " + Constants.serverUrl);
		assertTrue(phone.texts().contains(Constants.MSG_NO_NETWORK + "\n" + Constants.SET_NETWORK + "\n"));
		// The offline login gets no session from the server.
		assertEquals("", Constants.sessionId);
	}
}
