/*
 * Drives the main screen under Robolectric after logging in to a local replacement of the platform
 * server held by Platform. It checks the home grid, the messages list, tab switching with the back
 * key, and the sync that stores bulletin groups on the device. Each test opens the screen through
 * home, which waits for the grid to fill, then acts through tab, click and back; each of these
 * lets the Phone run the looper so posted work lands before the asserts. Constants is static state
 * shared by all tests, so logIn resets the fields the screen reads.
 */
package com.mellavex.esenface.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bbs.activity.BBSActivity;
import com.mellavex.esenface.bulletin.activity.BulletinActivity;
import com.mellavex.esenface.bulletin.dao.BulletinGroupDao;
import com.mellavex.esenface.interletter.activity.InterLetterListActivity;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.main.fragment.MainFragment;
import com.mellavex.esenface.main.fragment.MessageFragment;
import com.mellavex.esenface.main.view.SlideShowView;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import server.PlatformServer;

/** The main screen's home and messages tabs against the platform server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
	private Platform platform;
	/**
	 * Second server that only groupSync starts, on the first one's port; stop touches it only when
	 * a test set it.
	 */
	private PlatformServer again;
	private final Phone phone = new Phone();
	/**
	 * Activity last started by home, which every view-reading helper uses.
	 */
	private Activity main;

	@Before
	public void logIn() throws Exception {
		Constants.isCheckAppUpdate = true; // the update check (update.example) is another issue's
		// Static fields outlive a test in the same JVM, so the tab index, the letter flag and the
		// pushed pages are reset before the screen reads them.
		Constants.INDEX_OF_FRAGMENT = 0;
		Constants.hasReceivedMsg = false;
		Constants.paths.clear();
		platform = new Platform();
		// login answers 1 on success; every test needs a session before the main screen starts.
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
		if (again != null) {
			again.stop();
		}
	}

	/** Opens the main screen as the login does and waits until the home grid holds n tiles. */
	private GridView home(int n) throws Exception {
		main = phone.start(new Intent(RuntimeEnvironment.getApplication(), EsenMainActivity.class));
		// Polls until the adapter holds exactly n tiles; the grid is looked up on every poll
		// because it may not exist yet when the activity starts.
		assertTrue(phone.until(() -> grid() != null && grid().getAdapter().getCount() == n));
		return grid();
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.gridviewmenu);
	}

	/** Name and badge ("" when hidden) of each tile, as the grid draws them. */
	private static List<String> tiles(AdapterView<?> grid) {
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter build a fresh tile, so no recycled tile's text
			// leaks into the result.
			View tile = grid.getAdapter().getView(i, null, grid);
			TextView num = (TextView) tile.findViewById(R.id.num);
			// A hidden badge gives an empty part, so a group without new items reads as its name
			// and a bare slash.
			tiles.add(((TextView) tile.findViewById(R.id.ItemText)).getText() + "/"
					+ (num.getVisibility() == View.VISIBLE ? num.getText() : ""));
		}
		return tiles;
	}

	private Intent click(AdapterView<?> list, int position) throws Exception {
		// Lets pending work run first so the list's click listener is in place.
		phone.run(Duration.ofMillis(10));
		// performItemClick answers whether a listener handled the click, so a missing listener
		// fails here rather than at the intent check.
		assertTrue(shadowOf(list).performItemClick(position));
		// Robolectric only records the started activity, so the main screen stays current for the
		// next step.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void tab(int id) throws Exception {
		main.findViewById(id).performClick();
		phone.run(Duration.ofMillis(100));
	}

	private Fragment shown() {
		return main.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Job 1: welcome line, banner, groups with their unread counts, forum and BI tiles; groups stay on the device. */
	@Test
	public void homeTab() throws Exception {
		GridView grid = home(5);
		// Three stored groups with their new counts, the third with its badge hidden, then the
		// forum and BI tiles at positions 3 and 4.
		assertEquals("[通知公告/3, 新闻动态/1, 规章制度/, 论坛/, 移动分析/]", tiles(grid).toString());
		assertTrue(phone.texts().contains("欢迎Demo User登录移动平台，今天是"));
		SlideShowView slide = (SlideShowView) main.findViewById(R.id.slideshowView);
		// The banner is 36 % of the device height less 50, truncated: for an 800 px height, (800 -
		// 50) * 0.36 = 270.
		assertEquals((int) ((Util.getDeviceHeight(main) - 50) * 0.36), slide.getLayoutParams().height);
		// Three groups in the local DAO show that the fetch stored the groups as well as showing
		// them.
		assertEquals(3, new BulletinGroupDao().getBulletinGroupCount());

		Intent forum = click(grid, 3);
		assertEquals(BBSActivity.class.getName(), forum.getComponent().getClassName());
		Thread.sleep(1000); // a second click within a second is taken as a double click
		Intent bi = click(grid, 4);
		assertEquals("com.mellavex.bi.MainActivity", bi.getComponent().getClassName());
		// The BI screen gets the platform's base address, so it talks to the same server.
		assertEquals(platform.url, bi.getStringExtra("esen_url"));
	}

	/** Job 5: the internal-letter row with its mark, then the groups; opening a group clears its new count. */
	@Test
	public void messagesTab() throws Exception {
		home(5);
		tab(R.id.tab_msg);
		ListView list = (ListView) main.findViewById(R.id.msg_list);
		assertEquals("站内信\n通知公告\n新闻动态\n规章制度\n", rows(list, R.id.app_title));
		// The letter row is unmarked while no letter has come; the groups with new counts 3 and 1
		// are marked, and the group with none is not.
		assertEquals("0 1 1 0", marks(list));

		Constants.hasReceivedMsg = true; // as the message service does when a letter came
		main.sendBroadcast(new Intent("android.intent.action.GET_ONE_MSG_RECEIVER"));
		phone.run(Duration.ofMillis(100));
		// Looked up again so the marks come from the list on screen after the broadcast's refresh.
		list = (ListView) main.findViewById(R.id.msg_list);
		assertEquals("1 1 1 0", marks(list));
		Intent letters = click(list, 0);
		assertEquals(InterLetterListActivity.class.getName(), letters.getComponent().getClassName());
		// Opening the letters row clears the shared flag, so the mark does not come back on the
		// next refresh.
		assertFalse(Constants.hasReceivedMsg);

		Thread.sleep(1000);
		Intent group = click(list, 1);
		// Opening a group sets its stored new count to 0 before the bulletin screen starts.
		assertEquals(0, new BulletinGroupDao().getBulletinGroupById("notice").getNewCount());
		assertEquals(BulletinActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("notice", group.getStringExtra("groupId"));
		assertEquals("通知公告", group.getStringExtra("groupName"));
	}

	private static String rows(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText()).append('\n');
		}
		return sb.toString();
	}

	/** 1 where a row shows the new-message mark. */
	private static String marks(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ImageView tip = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_tips);
			// A row counts as marked only when its tip image was made from the new-message
			// drawable; no image or any other image gives 0.
			boolean mark = tip.getDrawable() != null
					&& shadowOf(tip.getDrawable()).getCreatedFromResId() == R.drawable.nav_icon_information_num;
			sb.append(i > 0 ? " " : "").append(mark ? 1 : 0);
		}
		return sb.toString();
	}

	/** Job 6: the chosen tab comes back on resume, the home tab reads the device within ten minutes; back walks the pages, then asks before exit. */
	@Test
	public void tabsAndBackKey() throws Exception {
		home(5);
		// Fetch time written by the first home-tab load, compared at the end to show that no
		// second fetch ran.
		long synced = pressTime();
		tab(R.id.tab_msg);
		assertTrue(shown() instanceof MessageFragment);
		// A resume as after returning from another screen; the chosen tab must stay shown, not
		// fall back to home.
		new Instrumentation().callActivityOnResume(main); // back from another screen
		phone.run(Duration.ofMillis(100));
		assertTrue(shown() instanceof MessageFragment);
		tab(R.id.tab_main);
		assertTrue(shown() instanceof MainFragment);
		assertEquals(5, grid().getAdapter().getCount());
		phone.run(Duration.ofSeconds(1));
		// Returning to home within ten minutes of the last fetch reuses the stored groups, so the
		// stored time is unchanged.
		assertEquals(synced, pressTime());

		Fragment first = new MessageFragment(), second = new MessageFragment();
		Constants.paths.add(first); // pages pushed as the contact tab pushes organisations
		Constants.paths.add(second);
		// With two pushed pages, back pops the top one and shows the one now on top.
		back();
		assertEquals(1, Constants.paths.size());
		assertTrue(shown() == first);
		Constants.paths.clear();
		// With no pages left, the first back only shows a toast and leaves the activity running.
		back();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	private void back() throws Exception {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		phone.run(Duration.ofMillis(100));
	}

	/**
	 * The group sync: the device's times decide the new counts; a failed answer keeps the stored groups; a group gone
	 * from the server goes from the device; offline the tab shows what is stored.
	 */
	@Test
	public void groupSync() throws Exception {
		home(5);
		// An old last-get time for the notice group, so the next fetch counts the items newer than
		// it.
		new BulletinGroupDao().updateLastGetTime("2024-02-01 00:00:00", "notice"); // as a list fetch leaves it
		int port = platform.server.getPort();
		// Stopping the server makes the resync's request fail; the stored groups and counts must
		// come through unchanged.
		platform.stop();
		resync();
		Thread.sleep(500);
		phone.run(Duration.ofMillis(100));
		assertEquals("[通知公告/3, 新闻动态/1, 规章制度/, 论坛/, 移动分析/]", tiles(grid()).toString());

		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		// Same data as the first server minus its third group, written to a temp file that the new
		// server reads.
		data.getJSONObject("bulletins").getJSONArray("groups").remove(2);
		File file = File.createTempFile("data", ".json");
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// Same port as before, so the app's stored server address still reaches it.
		again = PlatformServer.start(port, file);
		// Logs in again, since the old session belonged to the stopped server.
		assertEquals(LoginUtilHelper.LOGIN_SUCCESS, LoginUtilHelper.requestConnect(main));
		long asked = resync();
		// Waits both for a fetch time newer than the back-dated one and for the grid to drop the
		// removed group.
		assertTrue(phone.until(() -> pressTime() > asked && grid().getAdapter().getCount() == 4));
		// Notice now shows 2, counted from the last-get time set above.
		assertEquals("[通知公告/2, 新闻动态/1, 论坛/, 移动分析/]", tiles(grid()).toString());
		// A group gone from the server is deleted from the device as well.
		assertNull(new BulletinGroupDao().getBulletinGroupById("rules"));

		again.stop();
		// Marks the app offline, so a fresh main screen builds its grid from the stored groups
		// alone.
		Constants.isNetConnect = false;
		home(4);
		assertEquals("[通知公告/2, 新闻动态/1, 论坛/, 移动分析/]", tiles(grid()).toString());
	}

	private long pressTime() {
		// Kept in the login preferences under a key scoped to the current server; 0 means no fetch
		// has been recorded.
		return main.getSharedPreferences("login", Context.MODE_PRIVATE).getLong(Constants.serverId + "mainpresstime", 0);
	}

	/** Lets ten minutes pass since the last fetch, then comes back to the home tab, which fetches again. */
	private long resync() throws Exception {
		// Eleven minutes back is past the ten-minute window, so returning to the home tab must
		// fetch again.
		long old = System.currentTimeMillis() - 11 * 60 * 1000;
		main.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putLong(Constants.serverId + "mainpresstime", old).commit();
		tab(R.id.tab_msg);
		tab(R.id.tab_main);
		// Callers wait for a stored time greater than this one to know that the fetch ran.
		return old;
	}
}
