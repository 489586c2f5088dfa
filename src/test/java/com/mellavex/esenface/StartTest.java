/*
 * Checks the first-start path: IndexActivity alone stays on screen for the first two seconds, and
 * GuideActivity is on screen after four.
 */
package com.mellavex.esenface;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mellavex.esenface.login.activity.GuideActivity;
import com.mellavex.esenface.login.activity.IndexActivity;

/**
 * Every test gets a fresh Robolectric application, so this start is a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** A first start: the splash leads to the guide after its delay. */
	@Test
	public void firstStartOpensGuide() throws Exception {
		Phone phone = new Phone();
		phone.start(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
		// Nothing has been started after 2 s of looper time, so the splash delay must be longer
		// than that.
		assertEquals(IndexActivity.class, phone.run(Duration.ofSeconds(2)).getClass());
		// A further 2 s, 4 s in all, passes the delay, and run follows the activity that the
		// splash started.
		assertEquals(GuideActivity.class, phone.run(Duration.ofSeconds(2)).getClass());
	}
}
