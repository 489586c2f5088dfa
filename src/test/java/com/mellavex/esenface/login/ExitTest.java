/*
 * Logs in as a later start and swaps in a SecurityManager that records System.exit instead of
 * ending the JVM. It then presses back twice on the main screen and checks the finish, the stopped
 * service and the dropped session.
 */
package com.mellavex.esenface.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import java.security.Permission;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.esenface.util.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class ExitTest extends AppRun {
	/** The app ends the process with System.exit; here the call is only recorded. */
	private volatile boolean exited;

	public ExitTest() throws Exception {
	}

	@After
	public void allowExit() {
		// Removes the recording manager so later tests in the same JVM keep the normal exit; it
		// runs even when the test fails.
		System.setSecurityManager(null);
	}

	/** Job 7: two backs on the main screen log out on the server, stop the services and end the app. */
	@Test
	public void doubleBackExits() throws Exception {
		Activity main = laterStart("demo", "demo123", EsenMainActivity.class);
		String session = Constants.sessionId;
		assertEquals("success", ping(platform.url, session));
		Thread test = Thread.currentThread();
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission lets every other permission check pass, so the manager
			// changes only what exit does.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited = true;
				// The app's exit thread stops here, so it neither ends the test run nor reports a crash.
				while (Thread.currentThread() != test) {
					LockSupport.park();
				}
				// Reached only on the test thread, where the exit call fails with this exception
				// instead of ending the run.
				throw new SecurityException("exit " + status);
			}
		});
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press only arms the exit: nothing has exited or finished yet.
		assertFalse(exited || main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(phone.until(() -> exited));
		assertTrue(main.isFinishing());
		assertEquals(NetworkStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The session captured before the back presses is now refused, so the exit logged out on
		// the server.
		assertEquals("nosession", ping(platform.url, session));
	}
}
