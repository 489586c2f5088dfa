package com.mellavex.esenface.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.contacts.fragment.SearchFragment;
import com.mellavex.esenface.contacts.util.ContactHelper;
import com.mellavex.esenface.interletter.activity.MsgToOneActivity;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.main.fragment.ContactFragment;
import com.mellavex.esenface.personalsetting.personalinfo.PersonalInfoActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DBUtil;

/** The contacts tab, its tree, search and the contact card against the platform server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private Platform platform;
	private final Phone phone = new Phone();
	private Activity main;

	@Before
	public void login() throws Exception {
		Constants.isCheckAppUpdate = true; // the update check is another issue's
		Constants.INDEX_OF_FRAGMENT = 0;
		Constants.paths.clear();
		platform = new Platform();
		assertEquals(1, platform.login("demo", "demo123"));
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** Opens the main screen as the login does; its first start loads the directory in the background. */
	private void load() throws Exception {
		main = phone.start(new Intent(RuntimeEnvironment.getApplication(), EsenMainActivity.class));
		assertTrue(phone.until(() -> new ContactDao().getOrgFromTA().size() == 2));
	}

	/** Comes (back) to the contacts tab, the main screen's third tab. */
	private void openTab() throws Exception {
		main.findViewById(R.id.tab_main).performClick();
		main.findViewById(R.id.tab_contact).performClick();
		phone.run(Duration.ofMillis(100));
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private ListView list(int id) {
		return (ListView) phone.current.findViewById(id);
	}

	/** The rows' texts, as the adapter shows them. */
	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lvt_text)).getText()).append('|');
		}
		return sb.toString();
	}

	private void tap(ListView lv, int position) throws Exception {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		phone.run(Duration.ofMillis(100));
		Thread.sleep(1000); // a second tap within a second is taken as a double tap
	}

	private void click(int id) throws Exception {
		phone.current.findViewById(id).performClick();
		phone.run(Duration.ofMillis(100));
		Thread.sleep(1000);
	}

	private String text(int id) {
		return ((TextView) phone.current.findViewById(id)).getText().toString();
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Job 1: the main screen loads the directory in the background; the tab lists it from the device. */
	@Test
	public void tabLoadsDirectoryAndKeepsIt() throws Exception {
		load();
		platform.stop();
		openTab();
		assertEquals("设置我的个人资料|Head office|Demo User|Li Na|", rows(list(R.id.contacts)));
		assertEquals("搜索2位联系人", text(R.id.contacts_searchtextview));
	}

	/** Job 2: an organisation opens its sub-organisations and people; back walks up Constants.paths to the tab. */
	@Test
	public void orgTreeOpensAndBackWalksUp() throws Exception {
		load();
		openTab();
		tap(list(R.id.contacts), 1);
		assertEquals("Head office", text(R.id.contact_org_path));
		assertEquals("Sales|Demo User|", rows(list(R.id.contacts_org_list)));
		tap(list(R.id.contacts_org_list), 0);
		assertEquals("Head office-Sales", text(R.id.contact_org_path));
		assertEquals("Li Na|", rows(list(R.id.contacts_org_list)));
		assertEquals(2, Constants.paths.size());
		click(R.id.contacts_org_btn_back);
		assertEquals("Sales|Demo User|", rows(list(R.id.contacts_org_list)));
		click(R.id.contacts_org_btn_back);
		assertTrue(phone.current.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ContactFragment);
		assertEquals("设置我的个人资料|Head office|Demo User|Li Na|", rows(list(R.id.contacts)));
		assertTrue(Constants.paths.isEmpty());
	}

	/** Job 3: search by name (the match marked red) or id; no match shows the empty count; back returns to the tab. */
	@Test
	public void searchByNameOrIdMarksMatch() throws Exception {
		load();
		openTab();
		click(R.id.contacts_searchtextview);
		assertTrue(phone.current.getFragmentManager().findFragmentById(R.id.frame_container) instanceof SearchFragment);
		EditText query = (EditText) phone.current.findViewById(R.id.et_search);
		query.requestFocus(); // the user taps the field (Robolectric's activity reports focus only when told)
		shadowOf(phone.current).setCurrentFocus(query);
		query.setText("Li");
		ListView result = list(R.id.lv_search);
		assertEquals("Li Na|", rows(result));
		Spanned shown = (Spanned) ((TextView) result.getAdapter().getView(0, null, result).findViewById(R.id.lvt_text)).getText();
		ForegroundColorSpan[] marks = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals("Li", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
		assertEquals("找到1个联系人", text(R.id.show_countinfo));
		query.setText("demo");
		assertEquals("Demo User|", rows(list(R.id.lv_search)));
		query.setText("nobody");
		assertEquals(0, list(R.id.lv_search).getAdapter().getCount());
		assertEquals("找到0个联系人", text(R.id.show_countinfo));
		click(R.id.search_btn_back);
		assertTrue(phone.current.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ContactFragment);
	}

	/** Job 4: the card shows id, phone and e-mail; call dials, e-mail mails and message opens a one-to-one chat. */
	@Test
	public void contactCardDialsMailsAndMessages() throws Exception {
		load();
		openTab();
		ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose"); // a phone with a mail app
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mailto());
		ShadowTelephonyManager sim = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
		sim.setPhoneType(TelephonyManager.PHONE_TYPE_GSM); // and a SIM that can call
		sim.setSimState(TelephonyManager.SIM_STATE_READY);
		tap(list(R.id.contacts), 3);
		Activity card = phone.current;
		assertTrue(card instanceof ContactInfoActivity);
		String screen = phone.texts();
		assertTrue(screen, screen.contains("Li Na\nHead office-Sales\n用户ID\nlina\n电话\n13800000002\n邮箱\nlina@example.com\n"));
		card.findViewById(R.id.tel_btn).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		card.findViewById(R.id.email_btn).performClick();
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:lina@example.com", mail.getDataString());
		card.findViewById(R.id.interletter_btn).performClick();
		Intent chat = started();
		assertEquals(MsgToOneActivity.class.getName(), chat.getComponent().getClassName());
		InterMessage msg = (InterMessage) chat.getSerializableExtra("msg");
		assertEquals("lina Li Na demo", msg.getSenderId() + " " + msg.getSenderName() + " " + msg.getReceiverId());
	}

	private static IntentFilter mailto() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		return filter;
	}

	/** Job 5: the own entry (row and arrow) opens PersonalInfoActivity. */
	@Test
	public void ownEntryOpensPersonalInfo() throws Exception {
		load();
		openTab();
		ListView lv = list(R.id.contacts);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(PersonalInfoActivity.class.getName(), started().getComponent().getClassName());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.app_btn).performClick();
		assertEquals(PersonalInfoActivity.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * The tab loads again only online and when the last load is more than ten minutes old; a reply
	 * without a session changes nothing on the device.
	 */
	@Test
	public void reloadFollowsTimeRule() throws Exception {
		load();
		String key = Constants.serverId + "contactpresstime";
		String users = "ta_contactuser" + Constants.serverId;
		DBUtil.clearTableData(users, true, null);
		long nineMinutes = System.currentTimeMillis() - 9 * 60000;
		prefs().edit().putLong(key, nineMinutes).commit();
		openTab();
		Thread.sleep(1000);
		assertEquals(nineMinutes, prefs().getLong(key, 0));
		assertEquals(0, new ContactDao().getPersonFromTA().size());

		long elevenMinutes = System.currentTimeMillis() - 11 * 60000;
		prefs().edit().putLong(key, elevenMinutes).commit();
		Constants.isNetConnect = false;
		openTab();
		Thread.sleep(1000);
		assertEquals(elevenMinutes, prefs().getLong(key, 0));

		Constants.isNetConnect = true;
		String session = Constants.sessionId;
		Constants.sessionId = "";
		openTab();
		Thread.sleep(1000);
		assertEquals(elevenMinutes, prefs().getLong(key, 0));
		assertEquals(0, new ContactDao().getPersonFromTA().size());

		Constants.sessionId = session;
		openTab();
		assertTrue(phone.until(() -> new ContactDao().getPersonFromTA().size() == 2));
		assertTrue(prefs().getLong(key, 0) > elevenMinutes);
	}

	/** A reply without its org array marks nothing as loaded, so the next start of the main screen loads the directory. */
	@Test
	public void partReplyLoadsAgainOnNextStart() throws Exception {
		HttpServer part = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		part.createContext("/", exchange -> {
			byte[] body = "{\"user\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		part.start();
		String url = Constants.serverUrl;
		try {
			Constants.serverUrl = "http://127.0.0.1:" + part.getAddress().getPort() + "/";
			new ContactHelper().getContactRunnable().run();
		} finally {
			Constants.serverUrl = url;
			part.stop(0);
		}
		assertEquals("", prefs().getString(Constants.serverId + "contactflag", ""));
		load();
		assertEquals("yes", prefs().getString(Constants.serverId + "contactflag", ""));
	}
}
