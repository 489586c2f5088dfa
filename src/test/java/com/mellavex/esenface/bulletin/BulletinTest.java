/*
 * Drives the bulletin screens end to end against the Platform server replacement, with Phone
 * starting activities and waiting on conditions. Each test logs in, opens the main screen, taps
 * the first home tile, and waits for the three-row BulletinActivity list that openNotices and
 * reopen return. read opens a row's BulletinDetailActivity and polls its WebView until the
 * expected HTML appears; back finishes that page and resumes the list by hand. Tests check row
 * colours, read counts, attachment download and opening, pictures stored on the device, and the
 * list's behaviour once the server is stopped and the network flag is cleared.
 */
package com.mellavex.esenface.bulletin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bulletin.activity.BulletinActivity;
import com.mellavex.esenface.bulletin.activity.BulletinDetailActivity;
import com.mellavex.esenface.bulletin.dao.BulletinDao;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;

/** A bulletin group's list, a bulletin and its pictures and attachments, from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class BulletinTest {
	/**
	 * These match what rows() builds: Integer.toHexString on the ARGB int, so an opaque colour
	 * 0xFF939393 becomes "ff939393", lower case with the alpha byte first.
	 */
	private static final String GREY = "ff939393", DARK = "ff333333";
	private Platform platform;
	private final Phone phone = new Phone();
	private Activity main, list;

	@Before
	public void logIn() throws Exception {
		// Constants holds static state shared across tests, so each run resets the flags that the
		// screens read on start.
		Constants.isCheckAppUpdate = true; // the update check (update.example) is another issue's
		Constants.INDEX_OF_FRAGMENT = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		platform = new Platform();
		// Login must return 1 before any screen is opened, because every test relies on the
		// session it sets up.
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** Opens the main screen as the login does, then the group "通知公告" from the home grid, and waits for its list. */
	private ListView openNotices() throws Exception {
		main = phone.start(new Intent(RuntimeEnvironment.getApplication(), EsenMainActivity.class));
		// The home grid fills its five tiles asynchronously, so tapping before the count reaches 5
		// would click an empty adapter.
		assertTrue(phone.until(() -> grid() != null && grid().getAdapter().getCount() == 5));
		return reopen();
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.gridviewmenu);
	}

	/** Opens the group again from the home grid. */
	private ListView reopen() throws Exception {
		click(grid(), 0);
		list = phone.current;
		assertEquals(BulletinActivity.class, list.getClass());
		ListView rows = (ListView) list.findViewById(R.id.bulletin_list);
		// The list's adapter is set after the bulletins load, so the wait checks for null before
		// it compares the count of three.
		assertTrue(phone.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3));
		return rows;
	}

	private void click(AdapterView<?> view, int position) throws Exception {
		// Running the looper before and after the click lets pending posts settle, and then lets
		// the click's Intent start the next activity, which becomes phone.current.
		phone.run(Duration.ofMillis(10));
		assertTrue(shadowOf(view).performItemClick(position));
		phone.run(Duration.ofMillis(10));
	}

	/** Title and colour of each row. */
	private static String rows(ListView rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Each row is inflated fresh with a null convertView, so the colour read is the one
			// the adapter sets now, not one left on a recycled view.
			TextView title = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.news_title);
			sb.append(title.getText()).append(' ').append(Integer.toHexString(title.getCurrentTextColor())).append('\n');
		}
		return sb.toString();
	}

	/** Opens the row's bulletin and waits until its page shows the given text. */
	private Activity read(ListView rows, int position, String text) throws Exception {
		Thread.sleep(1000); // a second click within a second is taken as a double click
		click(rows, position);
		Activity detail = phone.current;
		assertEquals(BulletinDetailActivity.class, detail.getClass());
		// The wait is needed because the page's HTML is loaded after the bulletin is fetched, not
		// when the activity starts.
		assertTrue(phone.until(() -> page(detail).contains(text)));
		return detail;
	}

	private static String page(Activity detail) {
		WebView web = (WebView) detail.findViewById(R.id.content);
		// Before the first loadDataWithBaseURL this returns "" instead of null, so the polling
		// contains() in read stays false rather than throwing.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The back key closes the page; the screen below comes back. */
	private ListView back(Activity detail) throws Exception {
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key must finish the detail; if it did not, the list below would never come
		// back.
		assertTrue(detail.isFinishing());
		// Robolectric does not resume the activity below a finished one, so the list's onResume is
		// driven by hand, and its read marks are redrawn before the rows are inspected.
		new Instrumentation().callActivityOnResume(list);
		// phone.current still points at the finished detail, so it is set back to the list for
		// later clicks and reads.
		phone.current = list;
		return (ListView) list.findViewById(R.id.bulletin_list);
	}

	/** Job 2: the group's bulletins, pinned first, then the newest; none read yet; they are stored. */
	@Test
	public void groupList() throws Exception {
		ListView rows = openNotices();
		assertEquals("春节放假安排 " + DARK + "\n三月例会通知 " + DARK + "\n系统维护通知 " + DARK + "\n", rows(rows));
		assertTrue(phone.texts().contains("通知公告\n春节放假安排\n作者:办公室\n2024/01/20 10:00:00\n"));
		// The count comes from the device database, which shows that opening the group also stored
		// all three bulletins.
		assertEquals(3, new BulletinDao().getBulletinCountByGroupIdFromTA("notice"));
	}

	/** Job 3: the page shows the bulletin; it is marked read, so its row turns grey and the home count drops. */
	@Test
	public void readBulletin() throws Exception {
		ListView rows = openNotices();
		Activity detail = read(rows, 2, "本周六22:00至24:00系统维护。");
		// The whole page must equal Constants.IMG_CSS followed by the body, so any extra markup
		// around the content fails the test.
		assertEquals(Constants.IMG_CSS + "<p>本周六22:00至24:00系统维护。</p>", page(detail));
		assertTrue(phone.texts().contains("通知公告\n系统维护通知\n信息中心\n2024-02-15\n"));
		rows = back(detail);
		assertEquals("春节放假安排 " + DARK + "\n三月例会通知 " + DARK + "\n系统维护通知 " + GREY + "\n", rows(rows));
		// Reading row 2 leaves 3 − 1 = 2 unread in group "notice".
		assertEquals(2, new BulletinDao().getUnReadBulletinCountByGid("notice", 0));

		// The home tile's count is read on resume, so main is resumed and its looper run before
		// the tile is inflated.
		new Instrumentation().callActivityOnResume(main);
		phone.run(Duration.ofMillis(100));
		View tile = grid().getAdapter().getView(0, null, grid());
		assertEquals("2", ((TextView) tile.findViewById(R.id.num)).getText().toString());
	}

	/** Job 4: the attachment is downloaded into bulletinfiles/ after asking, then opened from there. */
	@Test
	public void attachment() throws Exception {
		Activity detail = read(openNotices(), 1, "例会议程见附件");
		View download = detail.findViewById(R.id.download);
		assertTrue(phone.until(() -> download.getVisibility() == View.VISIBLE));
		ListView files = popup(download);
		assertEquals("会议安排.txt", ((TextView) files.getAdapter().getView(0, null, files)).getText().toString());
		click(files, 0);
		// The prompt appears only because bulletinfiles/ does not yet hold the file.
		assertEquals("文件未下载，需要下载吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(phone.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		// The expected path is the storage root from FileUtil plus bulletinfiles, the same place
		// the app saved the download.
		File file = new File(new FileUtil().getSDPATH() + "bulletinfiles", "会议安排.txt");
		assertEquals("会议安排：\n3月5日 9:00 三楼会议室\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		Thread.sleep(1000);
		// On the second open the file exists, so the item click skips the prompt and starts an
		// ACTION_VIEW Intent on the local path.
		assertTrue(shadowOf(popup(download)).performItemClick(0));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(file.getPath(), open.getData().getPath());
	}

	private ListView popup(View download) throws Exception {
		download.performClick();
		phone.run(Duration.ofMillis(10));
		// The attachment list lives in a PopupWindow, not in the activity's views, so it is
		// fetched through the application's latest popup.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cate_list);
	}

	/**
	 * The slip: a picture is fetched by its src's id= and stored as its pictureId=; the page shows it from the
	 * device, also when the bulletin is opened again with the server gone.
	 */
	@Test
	public void pictureFromDevice() throws Exception {
		ListView rows = openNotices();
		File picture = new File(new FileUtil().getSDPATH() + "bulletinimgs", "501");
		String shown = "<img src=\" file://" + picture.getPath() + "\" />";
		Activity detail = read(rows, 1, shown);
		assertArrayEquals(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAMCAYAAABr5z2BAAAAF0lEQVR42mPQa7v3nxLMMGrAqAHDwwAAz0/s0AHb/dIAAAAASUVORK5CYII="),
				Files.readAllBytes(picture.toPath()));
		rows = back(detail);
		// With the server stopped, a second read that still finds the tag proves the picture and
		// page come from the device.
		platform.stop();
		read(rows, 1, shown);
	}

	/**
	 * The list asks only for what is newer than what the device holds, so read bulletins stay read; offline the
	 * list shows what is stored, and an unread bulletin cannot be opened.
	 */
	@Test
	public void listAgainAndOffline() throws Exception {
		ListView rows = openNotices();
		back(read(rows, 0, "2月9日至2月17日放假"));
		// Finishing the list makes reopen start a fresh BulletinActivity, so the rows shown come
		// from a new load, not from the old adapter.
		list.finish();
		rows = reopen();
		// The fresh list may fetch newer bulletins after its first rows appear, so the looper runs
		// before the colours are checked.
		phone.run(Duration.ofMillis(500));
		String afterRead = "春节放假安排 " + GREY + "\n三月例会通知 " + DARK + "\n系统维护通知 " + DARK + "\n";
		assertEquals(afterRead, rows(rows));

		platform.stop();
		// Stopping the server and clearing isNetConnect makes reopen rely on stored rows alone.
		Constants.isNetConnect = false;
		Thread.sleep(1000);
		rows = reopen();
		assertEquals(afterRead, rows(rows));
		Thread.sleep(1000);
		// Row 2 was never read, so its content is not on the device: the detail activity still
		// opens, but only a connection-failure toast follows.
		click(rows, 2);
		assertEquals(BulletinDetailActivity.class, phone.current.getClass());
		assertEquals("无法连接到服务器", ShadowToast.getTextOfLatestToast());
	}
}
