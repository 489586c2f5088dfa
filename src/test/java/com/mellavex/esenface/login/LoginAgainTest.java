/*
 * Stores a password the server refuses, checks the login page the start falls back to, then logs
 * in with the right password.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.R;
import com.mellavex.esenface.login.activity.LoginActivity;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.util.Util;

@RunWith(RobolectricTestRunner.class)
public class LoginAgainTest extends AppRun {
	public LoginAgainTest() throws Exception {
	}

	/** Job 3: a later start whose stored password no longer works shows the login page; a good pair logs in and is stored. */
	@Test
	public void refusedStoredPasswordAsksAgain() throws Exception {
		LoginActivity login = (LoginActivity) laterStart("demo", "demo-old", LoginActivity.class);
		assertTrue(toast("登录服务器失败,用户名或密码错误！"));
		// The start hands LoginActivity the "fail" flag, the same extra ServerDownTest sets by
		// hand when it opens the page.
		assertEquals("fail", login.getIntent().getStringExtra("loginflag"));
		assertTrue(phone.texts(), phone.texts().contains("用户登录\ndemo\n"));

		type(R.id.userpwdEdit, "demo123");
		click("登录");
		reach(EsenMainActivity.class);
		// A good login replaces the stored password with the new one, in its enctryptPw form.
		assertEquals(Util.enctryptPw("demo123"), new ServerDao().getDefaultServer().getUserPw());
	}
}
