package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mellavex.esenface.Phone;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;

import server.PlatformServer;

/** Feedback to the product service on feedback.example (port 80 of this machine). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private final Phone phone = new Phone();

	/** The product service's data (the replacement keeps what it gets in it). */
	static JSONObject product(PlatformServer server) throws Exception {
		Field data = PlatformServer.class.getDeclaredField("data");
		data.setAccessible(true);
		return ((JSONObject) data.get(server)).getJSONObject("product");
	}

	/** Opens the feedback screen, types the address and text and sends them. */
	private Activity send(String email, String text) throws Exception {
		Activity screen = phone.start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
		((EditText) screen.findViewById(R.id.feed_contact)).setText(email);
		((EditText) screen.findViewById(R.id.feed_content)).setText(text);
		screen.findViewById(R.id.ok_btn).performClick();
		return screen;
	}

	@Test
	public void sendsAddressAndTextOrSaysWhatIsWrong() throws Exception {
		Platform platform = new Platform();
		PlatformServer product = PlatformServer.start(80, new File("stubs/server/data.json"));
		try {
			assertEquals(1, platform.login("demo", "demo123"));
			send("demo", "更多报表");
			assertTrue(SettingsTest.toast(phone, "邮箱格式错误"));
			send("demo@example.com", "");
			assertTrue(SettingsTest.toast(phone, "请输入反馈内容"));
			JSONArray got = product(product).getJSONArray("feedback");
			assertEquals(0, got.length());
			send("demo@example.com", "希望增加更多报表");
			assertTrue(SettingsTest.toast(phone, "发送成功"));
			assertEquals(PersonalSettingActivity.class, phone.current.getClass());
			assertEquals(1, got.length());
			JSONObject sent = got.getJSONObject(0);
			assertEquals("demo@example.com", sent.getString("email"));
			assertEquals("希望增加更多报表", sent.getString("content"));
			assertEquals("android", sent.getString("os"));
		} finally {
			product.stop();
			platform.stop();
		}
	}
}
