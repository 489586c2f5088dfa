/*
 * Walks a first start, with nothing stored, through splash and guide into the server manager, then
 * adds a server. The empty-address and wrong-password refusals are checked before the good login
 * is stored.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.R;
import com.mellavex.esenface.login.activity.GuideActivity;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.server.activity.AddServerActivity;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.util.Util;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppRun {
	public FirstStartTest() throws Exception {
	}

	/** Job 1: splash, guide, the server manager with no server; adding a server checks the login, stores it and opens the main screen. */
	@Test
	public void firstStartAddsServer() throws Exception {
		GuideActivity guide = (GuideActivity) launch(GuideActivity.class);
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(2, false);
		guide.findViewById(R.id.guide_three_iv_start_weibo).performClick();
		reach(ServerManagerActivity.class);
		// With no server stored, the list shows only its title and the add row, which is why row 0
		// opens AddServerActivity.
		assertEquals("服务器管理\n添加服务器\n", phone.texts());

		row(R.id.server_list, 0);
		reach(AddServerActivity.class);
		type(R.id.edit_userid, "demo");
		type(R.id.edit_userpw, "demo123");
		click("确定");
		assertTrue(toast("请输入地址"));

		type(R.id.edit_serveraddr, platform.url);
		type(R.id.edit_userpw, "wrong");
		click("确定");
		assertTrue(toast("登录服务器失败,用户名或密码错误！"));
		// A refused login stores nothing; getServerCount returns a Long, hence the boxed zero.
		assertEquals(Long.valueOf(0), new ServerDao().getServerCount());

		type(R.id.edit_userpw, "demo123");
		click("确定");
		reach(EsenMainActivity.class);
		Server stored = new ServerDao().getDefaultServer();
		// The stored password is the enctryptPw form of the typed one, not the plain text.
		assertEquals(platform.url + " demo " + Util.enctryptPw("demo123") + " Test platform", stored.getServerUrl() + " "
				+ stored.getUserId() + " " + stored.getUserPw() + " " + stored.getServerName());
	}
}
