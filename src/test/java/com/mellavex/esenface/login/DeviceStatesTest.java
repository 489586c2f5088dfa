/*
 * Builds a server data file in which this device has one state per user and starts a platform on
 * it. It then checks both the login code and how a later start reacts to each state.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.Platform;
import com.mellavex.esenface.login.activity.IndexActivity;
import com.mellavex.esenface.login.activity.RegisterActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatesTest extends AppRun {
	public DeviceStatesTest() throws Exception {
	}

	/** The device states in the server's data give the login codes, and the start tells the user of each. */
	@Test
	public void codesAndStartReactions() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
		String uuid = Util.getDeviceUuid(app);
		// Each state gets its own user, all with deviceCheck on and the same device uuid, so the
		// user id alone picks which device state a login meets.
		for (String state : new String[] { "approved", "waiting", "rejected", "forbidden" }) {
			data.getJSONArray("users").put(new JSONObject().put("id", state).put("name", state).put("password", "pw")
					.put("deviceCheck", true));
			data.getJSONArray("devices").put(new JSONObject().put("uuid", uuid).put("userId", state)
					.put("state", state));
		}
		File file = File.createTempFile("data", ".json");
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		// The base platform is stopped here, and the test stops this one itself at the end,
		// because AppRun's stopServer only reaches platform.server.
		platform.stop();
		Platform server = new Platform(file);
		assertEquals(LoginUtilHelper.LOGIN_SUCCESS, server.login("approved", "pw"));
		// The login leaves the user's name and the server's version and name in Constants;
		// "approved" here is the name field set above.
		assertEquals("approved 1.0.0 Test platform", Constants.userName + " " + Constants.serverVersion + " " + Constants.serverName);

		Util.setVersionToSharedPreferences();
		server.store("waiting", "pw");
		launch(IndexActivity.class);
		assertTrue(toast("当前设备正在等待服务器管理员审核,请退出稍后登录"));
		server.store("forbidden", "pw");
		launch(IndexActivity.class);
		assertTrue(toast("当前设备已被服务器管理员禁用，没有权限连接至服务器！"));
		server.store("rejected", "pw");
		launch(IndexActivity.class);
		// A rejected device gets a dialog instead of a toast, and confirming it moves on to
		// RegisterActivity.
		confirm("当前设备上次的连接服务器申请已被服务器管理员拒绝！");
		assertEquals(RegisterActivity.class, phone.current.getClass());
		server.stop();
	}
}
