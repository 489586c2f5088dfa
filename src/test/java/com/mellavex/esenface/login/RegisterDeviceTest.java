/*
 * Starts with a user whose device the server does not know and fills in the registration screen.
 * It then checks both the app's return to the server manager and the request the server now holds.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.R;
import com.mellavex.esenface.login.activity.RegisterActivity;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.util.Util;

@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTest extends AppRun {
	public RegisterDeviceTest() throws Exception {
	}

	/** Job 4: a device the server does not know registers, is told to wait for approval and goes back to the server manager. */
	@Test
	public void unknownDeviceRegisters() throws Exception {
		laterStart("lina", "lina123", RegisterActivity.class);
		// The screen shows this device's uuid, the same one DeviceStatesTest reads to key its
		// device states.
		assertTrue(phone.texts().contains("设备标识：" + Util.getDeviceUuid(app)));
		type(R.id.descEdit, "Li Na's phone");
		click("注册");
		confirm("请求注册的审核已发送至管理员,请等待审核通过后再登陆。");
		assertEquals(ServerManagerActivity.class, phone.current.getClass());
		// Registering does not store the server as the default one.
		assertNull(new ServerDao().getDefaultServer());
		// The server holds the request: the same login now waits for approval.
		assertEquals(LoginUtilHelper.WAIT_VERITY, platform.login("lina", "lina123"));
	}
}
