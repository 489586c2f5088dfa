/*
 * Walks through the forum as a user would: browsing, reading, downloading attachments, replying
 * and posting, against an in-process PlatformServer. External storage points at a folder under the
 * cache directory, and the Gallery provider takes MediaStore's authority, so a picture "picked" in
 * the gallery is a PNG the test wrote. Phone-side helpers start screens, tap views and read rows
 * through adapters. The server-side helpers read what the server stored, so every job is checked
 * both on screen and in the posted data. NoDoubleItemClickListener counts by the wall clock, which
 * is why the tests sleep for a second between taps.
 */
package com.mellavex.esenface.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bbs.activity.BBSActivity;
import com.mellavex.esenface.bbs.activity.BBSDetailTextViewActivity;
import com.mellavex.esenface.bbs.activity.PostBBSActivity;
import com.mellavex.esenface.bbs.view.ShowImageDialog;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.util.constants.Constants;

import server.PlatformServer;

/** The forum, from the home tab's forum tile, against the platform server's replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ForumTest.RealTabActivity.class, ForumTest.RealTabHost.class, ForumTest.RealTabSpec.class })
public class ForumTest {
	/** Robolectric's own shadows fake TabActivity and TabHost; these, having no methods, let the platform's code run as on a phone. */
	@Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivityGroup { }
	// Shadowing with empty classes means TabHost keeps only ViewGroup's shadow behaviour, and
	// TabSpec has none at all.
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup { }
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec { }

	private Platform platform;
	private final Phone phone = new Phone();
	private File sd;

	@Before
	public void logIn() throws Exception {
		// Pins external storage to a known folder, so tests can check files under bbsimgs,
		// bbsfiles and DCIM by their paths.
		sd = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/emulated/0");
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is MediaStore's authority, so the app's gallery queries reach Gallery. Its
		// picture list is static and is cleared for each test.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Gallery.pictures.clear();
		platform = new Platform();
		assertEquals(1, platform.login("demo", "demo123"));
		TimeConfigManager.initTimeConfig(); // as the main screen's start does, before its forum tile is tapped
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** Job 1: a tab per group, pinned topics first, then the newest reply; tab, swipe and drop-down; offline. */
	@Test
	public void browseTheForum() throws Exception {
		BBSActivity forum = forum();
		// The forum shows a window of three group tabs; the drop-down also offers a fourth group.
		assertEquals("[综合讨论, 技术交流, 生活休闲]", tabs(forum).toString());
		assertEquals("[欢迎来到论坛|发帖人:Demo User|2024/01/05 09:00:00, 三月团建去哪里|发帖人:Li Na|2024/03/05 16:20:00,"
				+ " 新同事报到|发帖人:Demo User|2024/03/03 14:00:00]", rows(forum).toString());
		long t = SystemClock.uptimeMillis(); // a quick swipe 340 px to the left
		// All three events share down time t; the finger goes from x 360 through 190 to 20 in 40
		// ms.
		forum.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 300, 0));
		forum.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 190, 300, 0));
		forum.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 300, 0));
		phone.run(Duration.ofMillis(100));
		// After the swipe the shown tab is the next group.
		assertTrue(rows(forum).toString().startsWith("[调试经验分享|"));
		forum.findViewById(R.id.arrow).performClick();
		// Choosing the fourth group in the drop-down (index 3) shifts the tab window so that it
		// ends with that group.
		shadowOf((ListView) popup().findViewById(R.id.cate_list)).performItemClick(3);
		assertEquals("[技术交流, 生活休闲, 意见建议]", tabs(forum).toString());
		assertTrue(rows(forum).toString().startsWith("[食堂菜单建议|"));
		forum.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		assertTrue(rows(forum).toString().startsWith("[周末爬山|"));
		// The selected tab's title is drawn in 0xff1b94ff.
		assertEquals(0xff1b94ff, title(forum, 1).getCurrentTextColor());

		platform.stop();
		// With the server stopped and the app told it is offline, a newly opened forum still shows
		// the same three tabs and three rows.
		Constants.isNetConnect = false;
		BBSActivity offline = forum();
		assertEquals("[综合讨论, 技术交流, 生活休闲]|3", tabs(offline) + "|" + rows(offline).size());
	}

	/** Job 2: the topic, then its replies, with their pictures from the device; a tap shows a picture full size. */
	@Test
	public void readATopic() throws Exception {
		// Opens the topic at position 1 of the first tab, with one reply, so there are two rows.
		BBSDetailTextViewActivity topic = open(forum(), 1, 2);
		assertEquals("三月团建去哪里|Li Na|发表于2024-03-01 10:00:00|1", text(topic, R.id.a_title) + "|"
				+ text(topic, R.id.a_name) + "|" + text(topic, R.id.date) + "|" + text(topic, R.id.msg));
		Spanned content = content(topic, 0);
		assertTrue(content.toString().startsWith("大家来投票"));
		assertEquals(2, content.getSpans(0, content.length(), ImageSpan.class).length); // an emoticon and a picture
		ImageSpan picture = picture(content, "101_team.png");
		View reply = row(topic, 1);
		assertEquals("Demo User|2024-03-05 16:20:00|1楼", text(reply, R.id.bname) + "|" + text(reply, R.id.btime) + "|"
				+ text(reply, R.id.bnumber));
		picture(content(topic, 1), "103_place.png");
		assertTrue(text(reply, R.id.battach).contains("报名表.txt"));

		// The click span that covers the picture opens ShowImageDialog; the view passed to onClick
		// is null here.
		content.getSpans(content.getSpanStart(picture), content.getSpanEnd(picture), ClickableSpan.class)[0].onClick(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShowImageDialog);
		ImageView big = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.zoomimg);
		// The dialog shows the picture full size, 24 px wide.
		assertEquals(24, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
	}

	/** Job 3: download a topic's and a reply's attachment into bbsfiles/, then open them. */
	@Test
	public void downloadAndOpenAttachments() throws Exception {
		BBSDetailTextViewActivity topic = open(forum(), 1, 2);
		assertTrue(phone.until(() -> topic.findViewById(R.id.download).getVisibility() == View.VISIBLE));
		// Without this mapping the open intent would carry no text/plain type, which assertOpens
		// expects.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		File plan = new File(sd, "com.mellavex.esenface/bbsfiles/活动方案.txt");
		topic.findViewById(R.id.download).performClick();
		shadowOf((ListView) popup().findViewById(R.id.cate_list)).performItemClick(0);
		// The file is not on the device yet, so a confirm dialog comes first.
		confirm("文件未下载，需要下载吗？");
		assertTrue(phone.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("活动方案：\n3月16日 郊外徒步，8:30 公司门口集合。\n", read(plan));
		Thread.sleep(1000); // the list takes one tap a second (NoDoubleItemClickListener, by the wall clock)
		// The file now exists, so the second tap opens it with a VIEW intent instead of asking
		// again.
		topic.findViewById(R.id.download).performClick();
		shadowOf((ListView) popup().findViewById(R.id.cate_list)).performItemClick(0);
		assertOpens(plan);

		File form = new File(sd, "com.mellavex.esenface/bbsfiles/报名表.txt");
		// Clears the earlier "download complete" toast, which would otherwise satisfy the next
		// wait at once.
		ShadowToast.reset();
		link(topic);
		confirm("文件未下载，需要下载吗？");
		assertTrue(phone.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("报名表：\n姓名,部门\n", read(form));
		phone.run(Duration.ofSeconds(1));
		link(topic);
		assertOpens(form);
	}

	/** Job 4: a reply with text and an emoticon, then one with two pictures from the gallery, uploaded first. */
	@Test
	public void replyWithEmoticonsAndPictures() throws Exception {
		// A topic with no replies: position 2 of the first tab, one row.
		BBSDetailTextViewActivity topic = open(forum(), 2, 1);
		EditText edit = (EditText) topic.findViewById(R.id.etxt_msg);
		type(edit, "欢迎");
		button(topic, "表情").performClick();
		phone.run(Duration.ofMillis(200));
		// The emoticon panel's pager holds grids of icons; tapping the first icon inserts its code
		// at the cursor.
		ViewPager pager = (ViewPager) ((ViewGroup) topic.findViewById(R.id.ll_viewpager)).getChildAt(0);
		((GridView) pager.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("欢迎[am]", edit.getText().toString());
		button(topic, "发送").performClick();
		assertTrue(phone.until(() -> row(topic, 1) != null));
		assertEquals("发表成功|", ShadowToast.getTextOfLatestToast() + "|" + edit.getText());
		assertEquals("Demo User|1楼", text(row(topic, 1), R.id.bname) + "|" + text(row(topic, 1), R.id.bnumber));
		Spanned reply = content(topic, 1);
		// The first three characters of the reply are the text and one image span, whose source is
		// the drawable id.
		assertEquals("欢迎|" + R.drawable.am, reply.toString().substring(0, 2) + "|" + reply.getSpans(0, 3, ImageSpan.class)[0].getSource());

		button(topic, "图片").performClick();
		GridView grid = (GridView) topic.findViewById(R.id.grid_img);
		pick(grid, "a.png", 40);
		pick(grid, "b.png", 60);
		button(topic, "发送").performClick();
		assertTrue(phone.until(() -> row(topic, 2) != null && fromDevice(content(topic, 2))));
		// The server numbered the two uploads 105 and 106, and the device saves them under those
		// ids.
		picture(content(topic, 2), "105_a.png");
		picture(content(topic, 2), "106_b.png");
		JSONObject posted = last(forum("replies"));
		assertEquals("[\"106\",\"105\"]", posted.get("pictures").toString()); // newest upload first, as the app sends them
		// The picture link in the stored content is HTML-escaped (&amp;).
		assertTrue(posted.getString("content").contains("attachmentId=105&amp;contentType=image/png&amp;filepath=bbsattach/105_a.png"));
	}

	/** Job 5: a new topic with group, title, text, an emoticon and a picture; the forum then shows it. */
	@Test
	public void postANewTopic() throws Exception {
		PostBBSActivity post = draft(forum(), "", "");
		button(post, "发表").performClick();
		// Validation checks the title first, then the content.
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		type((EditText) post.findViewById(R.id.post_title), "周日羽毛球");
		button(post, "发表").performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		post.findViewById(R.id.cate_img).performClick();
		// Index 2 of the group list is the third group.
		shadowOf((ListView) popup().findViewById(R.id.cate_list)).performItemClick(2);
		assertEquals("生活休闲", text(post, R.id.post_cate));
		type((EditText) post.findViewById(R.id.post_content), "一起来[xin]");
		post.findViewById(R.id.img).performClick();
		pick((GridView) post.findViewById(R.id.grid_img), "court.png", 30);
		button(post, "发表").performClick();
		// A successful post opens a new forum screen.
		BBSActivity forum = posted();
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals("生活休闲", title(forum, forum.getTabHost().getCurrentTab()).getText());
		assertTrue(rows(forum).get(0).startsWith("周日羽毛球|发帖人:Demo User|"));
		JSONObject topic = last(forum("topics"));
		// The stored topic has group 3, the user demo and the one uploaded picture's id.
		assertEquals("3|demo|[\"105\"]", topic.getString("groupId") + "|" + topic.getString("authorId") + "|" + topic.get("pictures"));
		assertTrue(topic.getString("content").startsWith("一起来[xin]<br><img src=\"bbs.do?action=showpic&amp;attachmentId=105"));
		button(draft(forum, "周六再约", "老地方"), "发表").performClick(); // the next post goes to the group shown
		// The second post goes to group 3 as well.
		assertTrue(phone.until(() -> last(forum("topics")).optString("name").equals("周六再约")));
		assertEquals("3", last(forum("topics")).getString("groupId"));
	}

	/** Slip: with no answer from the server (no connection) the post fails instead of counting as posted. */
	@Test
	public void postWithoutAnswerFails() throws Exception {
		PostBBSActivity post = draft(forum(), "断网", "发不出去");
		// The server is stopped after the draft is filled in, so only the send itself fails.
		platform.stop();
		button(post, "发表").performClick();
		assertTrue(phone.until(() -> "发表失败".equals(ShadowToast.getTextOfLatestToast())));
		// run returns the post screen because no new activity was started.
		assertEquals(post, phone.run(Duration.ofMillis(100)));
	}

	/** Slip: a text-only post after a picture post, and a text-only reply after a failed picture reply, send no pictures. */
	@Test
	public void textOnlyAfterPicturesSendsNoPictures() throws Exception {
		PostBBSActivity post = draft(forum(), "有图", "看图");
		post.findViewById(R.id.img).performClick();
		pick((GridView) post.findViewById(R.id.grid_img), "p.png", 20);
		button(post, "发表").performClick();
		button(draft(posted(), "无图", "只有字"), "发表").performClick();
		assertTrue(phone.until(() -> last(forum("topics")).optString("name").equals("无图")));
		// The text-only post after a picture post stores an empty picture list.
		assertEquals("[]", last(forum("topics")).get("pictures").toString());

		// Position 4 of the first tab, a topic with no replies.
		BBSDetailTextViewActivity topic = open(forum(), 4, 1);
		button(topic, "图片").performClick();
		pick((GridView) topic.findViewById(R.id.grid_img), "q.png", 20);
		String session = Constants.sessionId;
		button(topic, "发送").performClick();
		// Polls for up to 250×20 ms (5 s) of real time, until the server holds six attachments;
		// the looper is not run meanwhile.
		for (int i = 0; i < 250 && forum("attachments").length() < 6; i++) {
			Thread.sleep(20); // the upload runs; its message then waits on the main looper
		}
		Constants.sessionId = "lost"; // the server no longer knows the session, so it refuses the reply
		assertTrue(phone.until(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast())));
		// Restores the session so the next reply is accepted.
		Constants.sessionId = session;
		type((EditText) topic.findViewById(R.id.etxt_msg), "只有字");
		button(topic, "发送").performClick();
		assertTrue(phone.until(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast())));
		// Only the typed text is stored and the picture list is empty; the failed reply's q.png is
		// not sent again.
		assertEquals("只有字|[]", last(forum("replies")).getString("content") + "|" + last(forum("replies")).get("pictures"));
	}

	/** Rules: six pictures at most; a tap unselects a picture, a long press removes one; only selected ones are uploaded. */
	@Test
	public void pictureGridRules() throws Exception {
		PostBBSActivity post = draft(forum(), "六张图", "图");
		post.findViewById(R.id.img).performClick();
		GridView grid = (GridView) post.findViewById(R.id.grid_img);
		for (int i = 1; i <= 6; i++) {
			// Six pictures, 11 to 16 px wide, fill the limit.
			pick(grid, i + ".png", 10 + i);
		}
		Thread.sleep(1000);
		shadowOf(grid).performItemClick(0);
		// A seventh tap on the gallery tile only shows the "full" toast, and the next activity
		// started for a result is not a pick request.
		assertEquals("图片数6张已满", ShadowToast.getTextOfLatestToast());
		assertFalse(Intent.ACTION_PICK.equals(shadowOf(post).getNextStartedActivityForResult().intent.getAction()));
		phone.run(Duration.ofMillis(100));
		// A touch-down on child 3 unselects that picture; a long press on child 2 plus
		// confirmation removes that one.
		grid.getChildAt(3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
		confirm("确认移除已添加图片吗？");
		assertEquals(7, grid.getAdapter().getCount());
		button(post, "发表").performClick();
		assertTrue(phone.until(() -> last(forum("topics")).optString("name").equals("六张图")));
		String content = last(forum("topics")).getString("content");
		for (int i = 1; i <= 6; i++) {
			// 1.png and 2.png must be missing from the content and 3.png to 6.png present; the
			// message names the file, for example "2.png".
			assertEquals(i + ".png", i > 2, content.contains("_" + i + ".png&amp;"));
		}
	}

	// ---- the phone's side ----

	/** Opens the forum as the home tab's forum tile does (no extras); waits for its tabs. */
	private BBSActivity forum() throws Exception {
		// Started with no extras, then it waits for the tabs to be built.
		BBSActivity forum = (BBSActivity) phone.start(new Intent(RuntimeEnvironment.getApplication(), BBSActivity.class));
		assertTrue(phone.until(() -> forum.getTabHost().getTabWidget().getTabCount() > 0));
		return forum;
	}

	/** The forum that a post opens. */
	private BBSActivity posted() throws Exception {
		// Polls until run has followed the post screen's start of a forum whose tabs are built.
		assertTrue(phone.until(() -> phone.current instanceof BBSActivity
				&& ((BBSActivity) phone.current).getTabHost().getTabWidget().getTabCount() > 0));
		return (BBSActivity) phone.current;
	}

	/** Taps the shown tab's topic; waits until it and its replies (rows in all) show their pictures from the device. */
	private BBSDetailTextViewActivity open(BBSActivity forum, int position, int rows) throws Exception {
		// Clicks the row in the current tab's list; 10 ms of looper time lets run follow the
		// started topic screen, and the cast fails if none was started.
		shadowOf((ListView) forum.getTabHost().getCurrentView()).performItemClick(position);
		BBSDetailTextViewActivity topic = (BBSDetailTextViewActivity) phone.run(Duration.ofMillis(10));
		// Waits for exactly the given number of rows, a non-empty topic text, and every picture in
		// those rows loaded from the device.
		assertTrue(phone.until(() -> row(topic, rows - 1) != null && row(topic, rows) == null && content(topic, 0).length() > 0
				&& java.util.stream.IntStream.range(0, rows).allMatch(i -> fromDevice(content(topic, i)))));
		return topic;
	}

	private PostBBSActivity draft(BBSActivity forum, String title, String text) throws Exception {
		// The post button opens PostBBSActivity; run follows it.
		button(forum, "发帖").performClick();
		PostBBSActivity post = (PostBBSActivity) phone.run(Duration.ofMillis(100));
		type((EditText) post.findViewById(R.id.post_title), title);
		type((EditText) post.findViewById(R.id.post_content), text);
		return post;
	}

	/** Taps the grid's gallery tile, picks a new PNG there (DCIM/name) and comes back; the app reads it from MediaStore. */
	private void pick(GridView grid, String name, int width) throws Exception {
		// Writes a width×20 PNG into DCIM and adds it to the gallery list. The returned URI ends
		// in that list index, for example 2 for the third pick, which Gallery.query looks up.
		File file = new File(sd, "DCIM/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.pictures.add(file.getPath());
		Activity screen = (Activity) grid.getContext();
		int before = grid.getAdapter().getCount();
		Thread.sleep(1000); // the grid takes one tap a second (NoDoubleItemClickListener, by the wall clock)
		shadowOf(grid).performItemClick(0);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// Pause, result, then resume matches how a screen comes back from the gallery.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(Gallery.pictures.size() - 1))));
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		// The grid must grow by one entry per pick.
		assertEquals(before + 1, grid.getAdapter().getCount());
	}

	/** The gallery's MediaStore: a picked picture's _data is its path. */
	public static class Gallery extends ContentProvider {
		static final List<String> pictures = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored; the cursor has a single DATA row. A
			// segment that is not a number or is out of range throws.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { pictures.get(Integer.parseInt(uri.getLastPathSegment())) });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void confirm(String message) throws Exception {
		// Lets the dialog appear, checks its message, confirms it, and runs what the confirmation
		// posted.
		phone.run(Duration.ofMillis(10));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void link(BBSDetailTextViewActivity topic) {
		// Uses the first click span in reply row 1's attachment text.
		TextView attach = (TextView) row(topic, 1).findViewById(R.id.battach);
		Spanned links = (Spanned) attach.getText();
		links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(attach);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertOpens(File file) {
		// Pops the next started activity and checks its action, the file's path and the MIME type.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + "|" + file.getPath() + "|text/plain",
				view.getAction() + "|" + view.getData().getPath() + "|" + view.getType());
	}

	private static void type(EditText edit, String text) {
		edit.setText(text);
		// The cursor goes to the end so that emoticons are inserted after the typed text.
		edit.setSelection(text.length());
	}

	private static View button(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches parts of the text, ignoring case, so the loop below keeps only
		// an exact match of the text or content description.
		screen.getWindow().getDecorView().findViewsWithText(found, label,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : found) {
			if (label.equals(String.valueOf(v.getContentDescription()))
					|| v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static View popup() {
		// The most recent popup window shown in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static List<String> tabs(BBSActivity forum) {
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < forum.getTabHost().getTabWidget().getTabCount(); i++) {
			tabs.add(title(forum, i).getText().toString());
		}
		return tabs;
	}

	private static TextView title(BBSActivity forum, int tab) {
		// A tab indicator's title is the view with android.R.id.title.
		return (TextView) forum.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title);
	}

	/** Title, author and time of each topic in the shown tab. */
	private static List<String> rows(BBSActivity forum) {
		ListView list = (ListView) forum.getTabHost().getCurrentView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds a fresh row, so rows that are not on screen can
			// be read too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.bbs_title) + "|" + text(row, R.id.bbs_author) + "|" + text(row, R.id.bbs_time));
		}
		return rows;
	}

	/** Row n of the topic page (0 is the topic), null if it has fewer. */
	private static View row(BBSDetailTextViewActivity topic, int n) {
		ListView list = (ListView) topic.findViewById(R.id.lv_bbs);
		return n < list.getAdapter().getCount() ? list.getAdapter().getView(n, null, list) : null;
	}

	private static Spanned content(BBSDetailTextViewActivity topic, int n) {
		View row = row(topic, n);
		// The topic row, row 0, holds its text in its first child; replies keep it in bcontent.
		return (Spanned) ((TextView) (n == 0 ? ((ViewGroup) row).getChildAt(0) : row.findViewById(R.id.bcontent))).getText();
	}

	/** Whether no picture of the text is still the server's (bbs.do). */
	private static boolean fromDevice(Spanned content) {
		for (ImageSpan image : content.getSpans(0, content.length(), ImageSpan.class)) {
			// A source that still contains bbs.do means that picture has not been saved to the
			// device yet.
			if (image.getSource().contains("bbs.do")) {
				return false;
			}
		}
		return true;
	}

	/** The picture shown from the device's file whose path ends so. */
	private ImageSpan picture(Spanned content, String ending) {
		for (ImageSpan image : content.getSpans(0, content.length(), ImageSpan.class)) {
			if (image.getSource().endsWith(ending)) {
				// A device picture must be under bbsimgs in the external folder and must exist.
				assertTrue(image.getSource().startsWith(sd.getPath() + "/com.mellavex.esenface/bbsimgs/"));
				assertTrue(new File(image.getSource()).exists());
				return image;
			}
		}
		throw new AssertionError("no picture " + ending + " in " + content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// ---- the server's side ----

	/** A list of what the server holds of the forum. */
	private JSONArray forum(String name) {
		try {
			// Wraps checked exceptions so the lookup can be used inside until's lambdas.
			return platform.server.data().getJSONObject("forum").getJSONArray(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject last(JSONArray list) {
		// Gives null for an empty list, because index -1 is out of range.
		return list.optJSONObject(list.length() - 1);
	}
}
