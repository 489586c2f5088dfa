/*
 * Runs two platforms with the same user and works the server manager against both: refusing to
 * delete the server in use, switching, deleting, editing and scanning an address. The list rows
 * are the stored servers followed by the add row. Row views are built fresh through the adapter to
 * reach their icons.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.esensoft.CaptureActivity;
import com.mellavex.esenface.Platform;
import com.mellavex.esenface.R;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.server.activity.AddServerActivity;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest extends AppRun {
	/**
	 * A second server, started per test instance and stopped in stopOther.
	 */
	private final Platform other = new Platform();

	public ServerManagerTest() throws Exception {
	}

	@After
	public void stopOther() {
		other.stop();
	}

	/** Job 2: in the server manager, delete, switch to another server, edit it, and scan an address. */
	@Test
	public void manageServers() throws Exception {
		other.store("demo", "demo123");
		// After this login the manager lists both servers, with platform's server as the one in
		// use.
		assertEquals(LoginUtilHelper.LOGIN_SUCCESS, platform.login("demo", "demo123"));
		String session = Constants.sessionId;
		open();
		assertTrue(phone.texts().contains(other.url + "\n") && phone.texts().contains(platform.url + "\n"));
		// Row 1 is platform's server, the one logged in, so its setting icon is refused.
		icon(1, R.id.server_setting).performClick();
		assertTrue(toast("您正在用此服务器登录，请先退出。"));

		row(R.id.server_list, 0);
		reach(EsenMainActivity.class);
		assertEquals(other.url, new ServerDao().getDefaultServer().getServerUrl());
		String otherSession = Constants.sessionId;
		// ping overwrites Constants.sessionId, so otherSession is read first; the last ping sets
		// the app's session back to otherSession.
		assertEquals("nosession", ping(platform.url, session));
		assertEquals("success", ping(other.url, otherSession));

		open();
		icon(1, R.id.server_setting).performClick();
		confirm("确定删除此服务器吗？");
		assertEquals(Long.valueOf(1), new ServerDao().getServerCount());
		// One stored server plus the add row.
		assertEquals(2, list().getAdapter().getCount());

		icon(0, R.id.edit_icon).performClick();
		reach(AddServerActivity.class);
		// Opened from the edit icon, the screen is filled with the stored address and user, but
		// the password must be typed again.
		assertTrue(phone.texts().contains("修改服务器\n" + other.url + "\ndemo\n"));
		type(R.id.edit_userpw, "demo123");
		click("确定");
		reach(EsenMainActivity.class);
		assertEquals(other.url, new ServerDao().getDefaultServer().getServerUrl());
		assertEquals(Long.valueOf(1), new ServerDao().getServerCount());

		open();
		// With one server left, row 1 is the add row.
		row(R.id.server_list, 1);
		reach(AddServerActivity.class);
		click("扫描二维码");
		reach(CaptureActivity.class);
		typeHint("二维码内容", platform.url);
		click("确定");
		// Runs the phone once so the scanned result reaches the add screen before the address
		// field is read.
		phone.run(Duration.ZERO);
		assertEquals(platform.url, ((EditText) phone.current.findViewById(R.id.edit_serveraddr)).getText().toString());
	}

	/** As the settings screen opens it. */
	private void open() throws Exception {
		phone.start(new Intent(app, ServerManagerActivity.class));
	}

	private ListView list() {
		return (ListView) phone.current.findViewById(R.id.server_list);
	}

	private View icon(int row, int id) {
		// A new row view from the adapter carries the row's icons with their click listeners,
		// built from the list's current data.
		return list().getAdapter().getView(row, null, list()).findViewById(id);
	}
}
