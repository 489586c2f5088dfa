/*
 * Stops the server before any start, then checks three ways of logging in against an address where
 * nothing listens.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.R;
import com.mellavex.esenface.login.activity.LoginActivity;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.util.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class ServerDownTest extends AppRun {
	public ServerDownTest() throws Exception {
	}

	/** An unreachable server: the start and the server manager log in offline, the login page says it timed out. */
	@Test
	public void unreachableServer() throws Exception {
		// The stored url still points at the stopped server, so each later request fails to
		// connect.
		platform.stop();
		Activity main = laterStart("demo", "demo123", EsenMainActivity.class);
		assertTrue(phone.texts().contains(Constants.MSG_NO_SERVER_CONNECT + "\n" + Constants.SET_LOGIN + "\n"));

		phone.start(new Intent(app, ServerManagerActivity.class));
		row(R.id.server_list, 0);
		// A tap on the stored server also logs in offline and opens a new main screen, not the
		// earlier one.
		assertTrue(phone.until(() -> phone.current instanceof EsenMainActivity && phone.current != main));

		phone.start(new Intent(app, LoginActivity.class).putExtra("loginflag", "fail"));
		type(R.id.userpwdEdit, "demo123");
		click("登录");
		assertTrue(toast("请求服务器超时！"));
		// The timeout leaves the user on the login page to try again.
		assertTrue(phone.current instanceof LoginActivity && !phone.current.isFinishing());
	}
}
