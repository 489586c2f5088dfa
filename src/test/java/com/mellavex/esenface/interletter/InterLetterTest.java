/*
 * Exercises internal messaging end to end on Robolectric, against a local platform server that
 * reads a temporary copy of the stub data extended with a third user, group g1, three attachments
 * and three letters held for demo. Setup logs in as demo, initialises the time config and loads
 * the directory, as the main screen would. Each test then drives screens and services through
 * Phone and checks two things: the rows the chat or list renders, and what the server returns to
 * Peer, a second HTTP client logged in as another user. Static flags and the progress map in
 * Constants are reset first so no earlier state can satisfy an assertion. Teardown stops the
 * platform and, if one was started, the restarted server.
 */
package com.mellavex.esenface.interletter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.util.ContactHelper;
import com.mellavex.esenface.interletter.activity.InterLetterListActivity;
import com.mellavex.esenface.interletter.activity.MsgToOneActivity;
import com.mellavex.esenface.interletter.activity.MsgToSomeActivity;
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.service.DownloadMsgAttachmentService;
import com.mellavex.esenface.interletter.service.UpdateMsgService;
import com.mellavex.esenface.interletter.util.MsgConst;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import server.PlatformServer;

/** Internal messages against the platform server's replacement; Li Na has sent demo a file, a picture, and one to group g1. */
@RunWith(RobolectricTestRunner.class)
public class InterLetterTest {
	/** Another user of the platform, over HTTP. */
	static class Peer {
		/**
		 * Every Peer request is posted to this endpoint.
		 */
		private final String url;
		/**
		 * Keeps only the first ";"-separated part of the login's Set-Cookie header, the session
		 * pair. It is still null while the login request itself is built, so open sends an empty
		 * Cookie header then.
		 */
		private String cookie;

		/**
		 * Logs in with the app's own password encryption so the server accepts it as it would the
		 * phone. If the server sets no cookie, getHeaderField returns null and the split throws,
		 * failing the test at construction.
		 */
		Peer(Platform platform, String id, String password) throws Exception {
			url = platform.url + "esmain/mobileplatform.do";
			HttpURLConnection login = open("act", "login", "id", id, "pw", Util.enctryptPw(password), "uuid",
					"00000000-0000-0000-0000-000000000001");
			cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		}

		/**
		 * Reading the input stream is what sends the request. The whole body is then decoded as
		 * UTF-8 so Chinese content compares correctly.
		 */
		String post(String... form) throws Exception {
			return new String(open(form).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}

		/** The letter the server has for this user whose content has the text, or null. */
		JSONObject letter(String text) throws Exception {
			// Scans the returned list in server order and returns the first letter whose content
			// contains the text. A fragment such as "filename=" plus a picture name therefore
			// finds the letter whose img tag carries it.
			JSONArray list = new JSONObject(post("act", "getinterletterlist", "lastgettime", "")).getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("content").contains(text)) {
					return list.getJSONObject(i);
				}
			}
			return null;
		}

		/**
		 * Returns the raw attachment bytes, which the tests compare byte for byte with png.
		 */
		byte[] file(String id) throws Exception {
			return open("act", "downloadattach", "attachmentId", id).getInputStream().readAllBytes();
		}

		/**
		 * Builds a form body from alternating name/value pairs, URL-encoding only the values:
		 * ("act","login","id","demo") gives "act=login&id=demo". An odd number of arguments throws
		 * ArrayIndexOutOfBoundsException. setDoOutput makes the request a POST.
		 */
		private HttpURLConnection open(String... form) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Cookie", cookie == null ? "" : cookie);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return c;
		}
	}

	private final Phone phone = new Phone();
	private Platform platform;
	/**
	 * Set only by the restart test, which reuses the first server's port. stop checks it for null.
	 */
	private PlatformServer again;
	/**
	 * Kept so a restarted server reads the same letters and attachments as the first one.
	 */
	private File data;
	/**
	 * Used for every picture attachment and every camera shot, so any stored or downloaded picture
	 * can be checked against it with assertArrayEquals.
	 */
	private byte[] png;

	@Before
	public void login() throws Exception {
		// The app writes pictures, files and logs under the external storage path, and the tests
		// read them back from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constants.isCheckAppUpdate = true; // another issue's
		// Cleared because the app keeps these flags across screens. A leftover true would let
		// pollingStoresMarksAndTells pass without a new poll.
		Constants.hasNewMsgOne = Constants.hasNewMsgSome = Constants.hasReceivedMsg = false;
		Constants.msgProgressMap.clear();
		Constants.contactflag = "index";
		png = Files.readAllBytes(new File("src/main/res/drawable/startclient.png").toPath()); // 96 x 96, the placeholder 64 x 48
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		// The third user, in org hq. That placement lets chooseRecipients show that choosing Sales
		// reaches only the sender.
		json.getJSONArray("users").put(new JSONObject("{id:'wang',name:'Wang Wu',password:'wang123',org:'hq'}"));
		// Has two %s slots, the pictureId and the filename. The ampersands are HTML-escaped
		// because the template sits inside letter content. The tests later pull pictureId back out
		// with a regex.
		String img = "<img src=\"message.do?cmd=getImage&amp;pictureId=%s&amp;contentType=image/png&amp;filename=%s\" alt=\"\" />";
		String pic = Base64.getEncoder().encodeToString(png);
		// Groups, attachments and messages go in one JSON section. f1 holds four Chinese
		// characters, which is 12 bytes in UTF-8 and is why its row reads "12B". p1 and p2 both
		// hold the png. m1 links f1, while m2 and m3 embed p1 and p2 as img tags. The send times
		// rise from m1 to m3, so g1's letter is the newest conversation and m2 is the sender's
		// latest.
		json.put("interletter", new JSONObject("""
				{groups: [{id: 'g1', name: '项目组', members: 'lina,demo,wang', names: 'Li Na,Demo User,Wang Wu'}],
				attachments: [{id: 'f1', fileName: 'plan.txt', data: '%s'}, {id: 'p1', fileName: 'photo.png', data: '%s'},
					{id: 'p2', fileName: 'group.png', data: '%s'}],
				messages: [%s, %s, %s]}""".formatted(Base64.getEncoder().encodeToString("八点开会".getBytes(StandardCharsets.UTF_8)), pic, pic,
				letter("m1", "demo", "", "计划见附件", "09:00").put("attachments", new JSONArray("['f1']")),
				letter("m2", "demo", "", "<p>看图" + img.formatted("p1", "photo.png") + "</p>", "09:30"),
				letter("m3", "demo,wang", "g1", "<p>大家好" + img.formatted("p2", "group.png") + "</p>", "10:00"))));
		// A temp copy leaves the stub file untouched, and the same file is handed to the restarted
		// server.
		data = File.createTempFile("data", ".json");
		Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		platform = new Platform(data);
		assertEquals(1, platform.login("demo", "demo123"));
		TimeConfigManager.initTimeConfig(); // as the main screen does when it opens
		new ContactHelper().getContactRunnable().run(); // the directory, as the main screen loads it
	}

	/**
	 * Every seeded letter comes from the same sender. receiverIds and receiver share one string,
	 * and an empty groupId marks a direct letter.
	 */
	private static JSONObject letter(String id, String to, String group, String content, String time) throws Exception {
		return new JSONObject().put("id", id).put("senderId", "lina").put("senderName", "Li Na").put("receiverIds", to)
				.put("receiver", to).put("groupId", group).put("content", content).put("sendDate", "2025-01-02 " + time + ":00");
	}

	@After
	public void stop() {
		platform.stop();
		if (again != null) {
			again.stop();
		}
	}

	/** Runs the service the app asked for, as the system does. */
	private void runService(Class<? extends android.app.Service> cls) {
		// Pulls started-service intents in order, dropping any for other services, until it finds
		// one for cls. If none was started, getNextStartedService returns null and getComponent
		// throws. The found intent is then run through create and one startCommand.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(cls.getName()));
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** A background poll of the message service, until it has stored the server's held letters. */
	private void poll(int held) throws Exception {
		// Starts the update service as a background poll would, then runs it by hand. The wait
		// ends when the stored "interletter" time value equals held, which is 3 after setup stores
		// the three seeded letters.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), UpdateMsgService.class));
		runService(UpdateMsgService.class);
		assertTrue(phone.until(() -> String.valueOf(held).equals(TimeConfigManager.getLastTimeByItem("interletter"))));
	}

	/** Opens the chat with one person as the contact card does. */
	private Activity chat(String id, String name) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgToOneActivity.class);
		// The partner comes from the arguments; the user's id and name come from Constants, which
		// platform.login filled.
		intent.putExtra("msg", new InterMessage(id, name, Constants.userId, Constants.userName));
		phone.start(intent);
		// Lets the started activity come up and returns it as the current screen.
		return phone.run(Duration.ofMillis(100));
	}

	/** Opens a group's chat as the conversation list does. */
	private Activity group(String gid) throws Exception {
		phone.start(new Intent(RuntimeEnvironment.getApplication(), MsgToSomeActivity.class).putExtra("gid", gid));
		return phone.run(Duration.ofMillis(100));
	}

	/** The chat rows: "<" received (with its status), ">" sent. */
	private static String rows(Activity chat) {
		// Builds each row afresh (null convertView) so it shows current data. A row counts as
		// received when its from container is visible. The status is appended only for received
		// rows that show one, for example "<plan.txt   12B 点击下载".
		ListView list = (ListView) chat.findViewById(R.id.msg_history_lv);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean from = row.findViewById(R.id.chart_from_container).getVisibility() == View.VISIBLE;
			sb.append(from ? "<" : ">").append(text(row, from ? R.id.chatfrom_content : R.id.chatto_content));
			if (from && row.findViewById(R.id.attach_status).getVisibility() == View.VISIBLE) {
				sb.append(" ").append(text(row, R.id.attach_status));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String text(View row, int id) {
		// Turns non-breaking spaces into plain spaces before trimming, so attachment rows compare
		// with ordinary spaces. A text containing "msgimgs" is a local picture path and shrinks to
		// its file name in brackets: ".../msgimgs/lina/photo.png" becomes "[photo.png]".
		String text = ((TextView) row.findViewById(id)).getText().toString().replace('\u00a0', ' ').trim();
		return text.contains("msgimgs") ? "[" + new File(text).getName() + "]" : text;
	}

	/** The broadcasts of the action sent from now on. */
	private static List<Intent> listen(String action) {
		// The receiver is never unregistered, so the list keeps growing for the rest of the test.
		// Broadcasts are added as the main looper delivers them, which is why callers poll with
		// phone.until.
		List<Intent> sent = new ArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(action));
		return sent;
	}

	/**
	 * The text is appended rather than set, so an emoticon already in the box stays in front of
	 * it.
	 */
	private void send(Activity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.etxt_msg)).append(text);
		chat.findViewById(R.id.post_btn).performClick();
	}

	/** Takes a picture with the grid's camera tile: the camera app writes it where asked, then the screen resumes. */
	private String shoot(Activity chat) throws Exception {
		// Item 1 of the picture grid is the camera tile. The requested output path comes from
		// EXTRA_OUTPUT, and the png is written there before RESULT_OK is delivered with null data,
		// because the screen reads the file it asked for. The resume that follows is the point at
		// which the screen picks up the shot. The returned name is what rows shows as "[name]".
		shadowOf((AdapterView<?>) chat.findViewById(R.id.grid_img)).performItemClick(1);
		Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
		File file = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(file.toPath(), png);
		shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, null);
		new Instrumentation().callActivityOnResume(chat);
		return file.getName();
	}

	/**
	 * Clicks the first row whose text in textId equals name, passing the position as both position
	 * and id, then runs a second for the screen to react. If no row matches, the test fails with
	 * the name as the message.
	 */
	private void tap(ListView list, String name, int textId) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(textId)).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
				phone.run(Duration.ofSeconds(1));
				return;
			}
		}
		throw new AssertionError(name);
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Job 1: after login the main screen's clock starts the service, which stores, marks the messages tab and tells the open chat. */
	@Test
	public void pollingStoresMarksAndTells() throws Exception {
		// The main screen has to be open so its clock starts the update service. The msgs tab is
		// selected before the chat so its list can show the mark.
		Activity main = phone.start(new Intent(RuntimeEnvironment.getApplication(), EsenMainActivity.class));
		main.findViewById(R.id.tab_msg).performClick();
		Activity chat = chat("lina", "Li Na");
		// The sender posts a fourth letter to demo directly on the server.
		new Peer(platform, "lina", "lina123").post("act", "sendinterletter", "receiverIds", "demo", "messageContent", "<div>Li Na</div><p>下午开会</p>",
				"messageSendDate", "2025-01-03 08:00:00");
		// Gives the main screen's clock time to start the service that runService then runs.
		phone.run(Duration.ofSeconds(5));
		runService(UpdateMsgService.class);
		// The value becomes 4: the three seeded letters plus the new one.
		assertTrue(phone.until(() -> "4".equals(TimeConfigManager.getLastTimeByItem("interletter"))));
		assertTrue(Constants.hasReceivedMsg);
		// Right after storing, the open chat has not yet shown the letter. It appears only after
		// the next run below.
		assertFalse(rows(chat).contains("下午开会"));
		phone.run(Duration.ofSeconds(30));
		runService(UpdateMsgService.class);
		phone.run(Duration.ofMillis(100));
		assertTrue(rows(chat), rows(chat).endsWith("<下午开会\n"));
		// The first row of the messages tab must now carry the new-message icon drawable.
		ListView tab = (ListView) main.findViewById(R.id.msg_list);
		ImageView mark = (ImageView) tab.getAdapter().getView(0, null, tab).findViewById(R.id.app_tips);
		assertEquals(R.drawable.nav_icon_information_num, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	/** Job 2: the latest letter of each person and group, newest first, unread marked; opening one reads it. */
	@Test
	public void conversationList() throws Exception {
		// The list shows two conversations, g1's latest and the sender's latest (m2, since m1 is
		// older). They are ordered newest first, and both are marked unread with "V".
		Activity screen = phone.start(new Intent(RuntimeEnvironment.getApplication(), InterLetterListActivity.class));
		ListView list = (ListView) screen.findViewById(R.id.sitemsg_list);
		assertTrue(phone.until(() -> list.getAdapter().getCount() == 2));
		assertEquals("项目组|大家好|V Li Na|看图|V ", conversations(list));
		// Clicking the sender's row marks that conversation's latest letter read in the DAO before
		// the chat screen is checked.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(MsgConst.IS_READ, new InterMessageDao().getLastestInterMsg("lina").getIsRead());
		Activity chat = phone.run(Duration.ofMillis(100));
		assertEquals("Li Na", shown(chat, R.id.contact_name));
		// Resuming the list redraws it, so the sender's row loses its mark ("G") while the group
		// stays unread.
		new Instrumentation().callActivityOnResume(screen); // back to the list
		assertEquals("项目组|大家好|V Li Na|看图|G ", conversations(list));
		Thread.sleep(1000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity group = phone.run(Duration.ofMillis(100));
		assertEquals(MsgToSomeActivity.class, group.getClass());
		assertTrue(rows(group).contains("<大家好"));
	}

	private static String conversations(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(text(row, R.id.contact_name)).append('|').append(text(row, R.id.contact_content)).append('|')
					.append(row.findViewById(R.id.newmsg_tip).getVisibility() == View.VISIBLE ? "V " : "G ");
		}
		return sb.toString();
	}

	/** Job 3: history, text with an emoticon, a picture (uploaded, then sent as an img tag), and the partner's card. */
	@Test
	public void chatWithOnePerson() throws Exception {
		// Three letters are stored before the chat opens, so its history comes from the DAO: m1,
		// then its attachment row with size and download hint, then m2 and its picture.
		poll(3);
		Activity chat = chat("lina", "Li Na");
		assertTrue(rows(chat), rows(chat).startsWith("<计划见附件\n<plan.txt   12B 点击下载\n<看图\n<[photo.png]\n"));
		chat.findViewById(R.id.expression).performClick();
		phone.run(Duration.ofMillis(100));
		// The first face of the first emoticon page sits inside the pager's first child.
		GridView faces = (GridView) ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.ll_viewpager)).getChildAt(0)).getChildAt(0);
		faces.getAdapter().getView(0, null, faces).performClick();
		// The box content is captured before sending. The server's copy must equal it exactly, so
		// the emoticon's text form is sent together with the typed words.
		String typed = ((EditText) chat.findViewById(R.id.etxt_msg)).getText() + "你好";
		send(chat, "你好");
		assertTrue(phone.until(() -> rows(chat).contains("你好\n")));
		Peer lina = new Peer(platform, "lina", "lina123");
		assertEquals("demo", lina.letter("你好").getString("senderId"));
		assertEquals(typed, lina.letter("你好").getString("content"));

		chat.findViewById(R.id.camera).performClick();
		String name = shoot(chat);
		chat.findViewById(R.id.post_btn).performClick();
		assertTrue(phone.until(() -> rows(chat).contains(">[" + name + "]")));
		// The picture letter is found by the shot's file name, and its pictureId (hex digits) is
		// cut out of the img tag. That id downloads the same bytes as the shot.
		String id = lina.letter("filename=" + name).getString("content").replaceAll(".*pictureId=([0-9a-f]+)&.*", "$1");
		assertArrayEquals(png, lina.file(id));

		// Tapping the partner's name opens their contact card with a Person extra.
		chat.findViewById(R.id.contact_name).performClick();
		Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("Li Na", ((Person) card.getSerializableExtra("person")).getCaption());
	}

	/** Job 4: one pick (an organisation: its people get the letter) opens a chat; a found person and an org from the tree, a group. */
	@Test
	public void chooseRecipients() throws Exception {
		// First pass: picking organisation Sales alone gives one recipient, so OK opens a
		// one-to-one chat. The letter reaches the sender's account but not the third user's, which
		// shows that the org's people, not the org itself, receive it.
		Activity letters = phone.start(new Intent(RuntimeEnvironment.getApplication(), InterLetterListActivity.class));
		letters.findViewById(R.id.write_btn).performClick();
		Activity chooser = phone.run(Duration.ofMillis(100));
		chooser.findViewById(R.id.org).performClick();
		phone.run(Duration.ofMillis(100));
		tap((ListView) chooser.findViewById(R.id.lv_org), "Sales", R.id.tv_name);
		assertEquals("1人 Sales", shown(chooser, R.id.num) + " " + shown(chooser, R.id.text));
		chooser.findViewById(R.id.ok).performClick();
		Activity chat = phone.run(Duration.ofMillis(100));
		send(chat, "通知");
		assertTrue(phone.until(() -> rows(chat).contains(">通知")));
		assertEquals("demo", new Peer(platform, "lina", "lina123").letter("通知").getString("senderId"));
		assertEquals(null, new Peer(platform, "wang", "wang123").letter("通知"));

		// Second pass: a person found by search plus Sales picked from the org tree add up to two
		// picks, so OK opens a new group chat.
		Thread.sleep(1000);
		letters.findViewById(R.id.write_btn).performClick();
		chooser = phone.run(Duration.ofMillis(100));
		chooser.findViewById(R.id.person).performClick();
		phone.run(Duration.ofMillis(100));
		chooser.findViewById(R.id.contacts_searchtextview).performClick();
		phone.run(Duration.ofMillis(100));
		((EditText) chooser.findViewById(R.id.et_search)).setText("wang");
		tap((ListView) chooser.findViewById(R.id.lv_search), "Wang Wu", R.id.tv_name);
		chooser.findViewById(R.id.contacts).performClick();
		phone.run(Duration.ofMillis(100));
		ListView tree = (ListView) chooser.findViewById(R.id.contacts_org_list);
		// Row 0 of the tree's root is entered through its arrow button, not a row click. The path
		// label confirms the level.
		tree.getAdapter().getView(0, null, tree).findViewById(R.id.app_btn).performClick(); // the arrow into Head office
		phone.run(Duration.ofMillis(100));
		assertEquals("组织机构-Head office", shown(chooser, R.id.contact_org_path));
		tap((ListView) chooser.findViewById(R.id.contacts_org_list), "Sales", R.id.lvt_text);
		assertEquals("2人 Wang Wu, Sales", shown(chooser, R.id.num) + " " + shown(chooser, R.id.text));
		chooser.findViewById(R.id.ok).performClick();
		assertTrue(phone.until(() -> phone.current instanceof MsgToSomeActivity));
		// The group chat's title joins the picks with commas and, as asserted, without the space
		// inside the person's name.
		assertEquals("2人 WangWu,Sales", shown(phone.current, R.id.num) + " " + shown(phone.current, R.id.contact_name));
		String gid = phone.current.getIntent().getStringExtra("gid");
		// The group id comes from the opened chat's intent. The sender can post to it because
		// membership in Sales made them a member.
		assertTrue(new Peer(platform, "lina", "lina123").post("act", "sendinterletter", "receiverIds", "demo", "groupId", gid)
				.contains("\"successsize\":\"1\"")); // in Sales, so a member of the new group
	}

	/** Job 5: a group's history and arriving picture, a text and a picture sent to it, and its members edited. */
	@Test
	public void groupChat() throws Exception {
		poll(3);
		// Listening starts before the group chat opens, so the broadcast sent once its picture
		// arrives is not missed.
		List<Intent> told = listen(UpdateMsgService.ACTION_GET_SOME_MSG);
		Activity group = group("g1");
		// The header shows all three members, the user included.
		assertEquals("3人 Li Na,Demo User,Wang Wu", shown(group, R.id.num) + " " + shown(group, R.id.contact_name));
		assertTrue(rows(group), rows(group).startsWith("<大家好\n<[group.png]\n"));
		File picture = new File(new FileUtil().getSDPATH() + "msgimgs/g1/group.png");
		// The group picture is stored under the group's id by itself, without a tap.
		assertTrue(phone.until(() -> picture.length() == png.length && !told.isEmpty())); // came by itself, the open chat told
		send(group, "收到");
		assertTrue(phone.until(() -> rows(group).contains(">收到")));
		Peer wang = new Peer(platform, "wang", "wang123");
		JSONObject got = wang.letter("收到");
		// The third user sees the sent text as a letter from demo in g1 with msgType 0.
		assertEquals("demo g1 0", got.getString("senderId") + " " + got.getString("groupId") + " " + got.getInt("msgType"));
		// Opens the picture grid that shoot's tile click needs.
		group.findViewById(R.id.pic).performClick();
		String name = shoot(group);
		group.findViewById(R.id.post_btn).performClick();
		assertTrue(phone.until(() -> rows(group).contains(">[" + name + "]")));
		assertEquals("g1", wang.letter("filename=" + name).getString("groupId"));

		group.findViewById(R.id.edit_contact).performClick();
		Activity chooser = phone.run(Duration.ofMillis(100));
		// The member editor lists everyone but the user, so g1 shows 2.
		assertEquals("2人", shown(chooser, R.id.num)); // the members but the user, as the sends left them
		chooser.findViewById(R.id.person).performClick();
		phone.run(Duration.ofMillis(100));
		// Tapping the already chosen person removes them, leaving one pick.
		tap((ListView) chooser.findViewById(R.id.lv_person), "Wang Wu", R.id.tv_name);
		chooser.findViewById(R.id.ok).performClick();
		// Saving opens a fresh group chat screen rather than updating the old one. The wait
		// therefore excludes the original instance.
		assertTrue(phone.until(() -> phone.current instanceof MsgToSomeActivity && phone.current != group));
		assertEquals("1人", shown(phone.current, R.id.num));
		// successsize 0 shows the removed user is no longer accepted as a member of g1.
		assertTrue(wang.post("act", "sendinterletter", "receiverIds", "demo", "groupId", "g1").contains("\"successsize\":\"0\""));
	}

	/** Job 6: a file downloads on a tap with its progress and then opens; a picture downloads by itself. */
	@Test
	public void attachments() throws Exception {
		// The picture in m2 downloads by itself once the chat shows it. The wait compares only the
		// length, and the bytes are compared after.
		poll(3);
		Activity chat = chat("lina", "Li Na");
		String sd = new FileUtil().getSDPATH();
		File photo = new File(sd + "msgimgs/lina/photo.png");
		assertTrue(phone.until(() -> photo.length() == png.length));
		assertArrayEquals(png, Files.readAllBytes(photo.toPath()));

		ListView list = (ListView) chat.findViewById(R.id.msg_history_lv);
		// Row 1 is m1's attachment row. Tapping it starts the download service, which is run by
		// hand like the system would.
		list.getAdapter().getView(1, null, list).findViewById(R.id.chart_from_container).performClick();
		runService(DownloadMsgAttachmentService.class);
		File plan = new File(sd + "msgfiles/lina/plan.txt");
		assertTrue(phone.until(() -> rows(chat).contains("plan.txt   12B 已下载，点击打开")));
		assertEquals("八点开会", new String(Files.readAllBytes(plan.toPath()), StandardCharsets.UTF_8));
		// The progress map is keyed by attachment id and ends at 100 after a full download.
		assertEquals(100, (int) Constants.msgProgressMap.get("f1"));
		phone.run(Duration.ofMillis(100));
		// Tapping the downloaded row again opens the file with ACTION_VIEW instead of downloading.
		list.getAdapter().getView(1, null, list).findViewById(R.id.chart_from_container).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(plan), open.getData());
	}

	/** After a server restart (session gone): a download answered 500 stores nothing; a failed member update keeps the members. */
	@Test
	public void failuresAfterServerRestart() throws Exception {
		// Both chats are opened before the restart so the later actions use screens built while
		// the session was valid.
		poll(3);
		Activity group = group("g1");
		Activity chat = chat("lina", "Li Na");
		int port = platform.server.getPort();
		platform.stop();
		// Same port and data file: the letters exist, but the app's session is gone.
		again = PlatformServer.start(port, data);

		List<Intent> progress = listen(DownloadMsgAttachmentService.ACTION_DOWNLOAD_ATTACH);
		ListView list = (ListView) chat.findViewById(R.id.msg_history_lv);
		list.getAdapter().getView(1, null, list).findViewById(R.id.chart_from_container).performClick();
		runService(DownloadMsgAttachmentService.class);
		// Exactly two progress broadcasts are expected, one at start and one at the failed end.
		assertTrue(phone.until(() -> progress.size() == 2)); // started, ended without finishing
		assertFalse(progress.get(1).getBooleanExtra("isFinish", true));
		assertFalse(new File(new FileUtil().getSDPATH() + "msgfiles/lina/plan.txt").exists());
		// The attachment's download flag stays 0 and its row keeps the download hint, so a later
		// tap can retry.
		assertEquals(0, new InterMessageDao().findAttachmentsByMsgId("m1").get(0).getIsDownload());
		assertTrue(rows(chat).contains("plan.txt   12B 点击下载"));

		// The failing member update shows its toast. Sending then fails with a network toast, and
		// the header keeps three members.
		group.findViewById(R.id.save_contact_btn).performClick(); // the inline edit's 完成
		assertTrue(phone.until(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast())));
		send(group, "在吗");
		assertTrue(phone.until(() -> "网络异常，发送失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("3人", shown(group, R.id.num));
	}
}
