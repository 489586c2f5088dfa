/*
 * Checks the personal info screen after logging in to the platform replacement. The profile comes
 * from the directory that ContactHelper stores, and edits are checked on the device before being
 * saved on the server. directory reads the server's own export to see what was saved there.
 */
package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.util.ContactHelper;
import com.mellavex.esenface.personalsetting.personalinfo.PersonalInfoActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

/** Your info: shown from the stored directory, edited and saved on the platform server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {
	private Platform platform;
	private final Phone phone = new Phone();
	private Activity info;

	@Before
	public void open() throws Exception {
		platform = new Platform();
		assertEquals(1, platform.login("demo", "demo123"));
		// Runs on this thread, so the directory is stored before the screen opens.
		new ContactHelper().getContactRunnable().run(); // the directory, as the main screen stores it
		info = phone.start(new Intent(RuntimeEnvironment.getApplication(), PersonalInfoActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	@After
	public void stop() {
		platform.stop();
	}

	/** Opens the edit mode (unless open) and types phone and e-mail. */
	private void edit(String tel, String email) throws Exception {
		// The edit button is visible only outside edit mode, so a repeat call skips the click and
		// just retypes.
		if (info.findViewById(R.id.info_edit_btn).getVisibility() == View.VISIBLE) {
			info.findViewById(R.id.info_edit_btn).performClick();
			phone.run(Duration.ofMillis(100));
		}
		// Children 1 and 2 are the phone and e-mail rows after the user ID row; getChildAt only
		// finds rows that are laid out.
		ListView list = (ListView) info.findViewById(R.id.info_list);
		((EditText) list.getChildAt(1).findViewById(R.id.e_content)).setText(tel);
		((EditText) list.getChildAt(2).findViewById(R.id.e_content)).setText(email);
	}

	private String directory() {
		// The server's export of users and organisations, used to see whether an edit reached the
		// server.
		return Util.getStringFromURL(platform.url + "esmain/mobileplatorg.do",
				Arrays.asList(new BasicNameValuePair("act", "exportuserAndorg")));
	}

	@Test
	public void showsAndSavesPhoneAndEmail() throws Exception {
		String shown = phone.texts();
		assertTrue(shown, shown.contains("Demo User\nHead office\n用户ID\ndemo\n电话\n13800000001\n邮箱\ndemo@example.com\n"));
		edit("13900000009", "demo@new.example.com");
		SettingsTest.click(info, "确定");
		// The success toast comes once the server has answered; the screen then shows the new
		// values.
		assertTrue(SettingsTest.toast(phone, "修改完成！"));
		phone.run(Duration.ofMillis(100));
		shown = phone.texts();
		assertTrue(shown, shown.contains("用户ID\ndemo\n电话\n13900000009\n邮箱\ndemo@new.example.com\n"));
		String dir = directory();
		assertTrue(dir, dir.contains("\"tel\":\"13900000009\"") && dir.contains("\"email\":\"demo@new.example.com\""));
	}

	@Test
	public void badPhoneOrEmailRefusedAndAdminCannotEdit() throws Exception {
		edit("12345", "demo@example.com");
		SettingsTest.click(info, "确定");
		assertTrue(SettingsTest.toast(phone, "电话格式有误！"));
		edit("13900000009", "demo.example.com");
		SettingsTest.click(info, "确定");
		assertTrue(SettingsTest.toast(phone, "邮件格式有误！"));
		// Both refusals happen on the device, so the server still holds the old phone number.
		assertTrue(directory().contains("\"tel\":\"13800000001\""));
		SettingsTest.click(info, "取消");
		// This ID is refused editing: the toast shows and the button bar stays hidden.
		Constants.userId = "admin";
		info.findViewById(R.id.info_edit_btn).performClick();
		assertTrue(SettingsTest.toast(phone, "超级管理员不可修改资料"));
		assertEquals(View.GONE, info.findViewById(R.id.ll_btn).getVisibility());
	}
}
