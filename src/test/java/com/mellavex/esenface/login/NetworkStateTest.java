/*
 * Follows the ping service from a later start through a server outage, a reconnect from the banner
 * and a restart that drops sessions. The app's state is read from the broadcasts it sends, and the
 * server field is replaced on each restart.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.R;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.esenface.util.constants.Constants;

import server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest extends AppRun {
	private static final String ONLINE = "android.intent.action.ONLINE_RECEIVER";
	/**
	 * Replaced by restart, so it always holds the server now running, while platform.server keeps
	 * the first one.
	 */
	private PlatformServer server = platform.server;
	/**
	 * Read once, so every restart binds the same port and platform.url stays valid.
	 */
	private final int port = server.getPort();

	public NetworkStateTest() throws Exception {
	}

	@After
	public void stop() {
		// Stops the latest server; AppRun's stopServer reaches only the first one.
		server.stop();
	}

	/** Job 6: pings tell the app and BI when the server is gone; the banner reconnects; a lost session is renewed by itself. */
	@Test
	public void pingsAndReconnects() throws Exception {
		Activity main = laterStart("demo", "demo123", EsenMainActivity.class);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NetworkStateService.class.getName(), started.getComponent().getClassName());
		// Robolectric records the started service but does not run it, so the test creates it from
		// the same intent.
		Robolectric.buildService(NetworkStateService.class, started).create();
		assertTrue(phone.until(() -> last("esenmsg.inf", "isonline") == Boolean.TRUE));
		assertEquals(Boolean.TRUE, last(ONLINE, "online"));

		server.stop();
		// Gives the service thirty seconds of pings to notice that the server is gone.
		phone.run(Duration.ofSeconds(30));
		assertTrue(phone.until(() -> last("esenmsg.inf", "isonline") == Boolean.FALSE));
		assertEquals(Boolean.FALSE, last(ONLINE, "online"));
		assertTrue(phone.texts().contains(Constants.MSG_NO_SERVER_CONNECT + "\n" + Constants.SET_LOGIN + "\n"));

		restart();
		click(Constants.SET_LOGIN);
		assertTrue(phone.until(() -> phone.current != main));
		assertEquals(View.GONE, phone.current.findViewById(R.id.rl_online).getVisibility());

		String session = Constants.sessionId;
		restart();
		phone.run(Duration.ofSeconds(30));
		// After the restart the server no longer knows the old session, so the wait ends only once
		// a new session id is in place and the app counts itself connected.
		assertTrue(phone.until(() -> !session.equals(Constants.sessionId) && Constants.isNetConnect));
		assertEquals("success", ping(platform.url, Constants.sessionId));
		assertEquals(Boolean.TRUE, last(ONLINE, "online"));
	}

	/** The server comes back on the same address without its sessions. */
	private void restart() throws Exception {
		server.stop();
		server = PlatformServer.start(port, new File("stubs/server/data.json"));
	}

	private Boolean last(String action, String extra) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				// The boxed result is always Boolean.TRUE or Boolean.FALSE, which is why callers
				// can compare with ==; a missing extra reads as FALSE.
				return sent.get(i).getBooleanExtra(extra, false);
			}
		}
		// Null only when no broadcast with this action was sent, and null equals neither TRUE nor
		// FALSE in the == checks.
		return null;
	}
}
