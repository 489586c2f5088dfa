/*
 * Drives activities on Robolectric's paused main looper the way a phone's launcher and screen
 * would. Tests call start for the first screen, then run or until to let virtual time pass; both
 * follow any activity the app started meanwhile. The field current always holds the last activity
 * started, and texts and png read the screen from it. Because start only replaces current, the
 * tests' screen helpers look at whichever activity was started most recently.
 */
package com.mellavex.esenface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a phone under Robolectric: it starts activities that the app asks for, runs the main looper
 * and shows what is on the screen.
 */
public class Phone {
	/**
	 * The last activity built by start, and the value that run returns. It is null until the first
	 * start, so calling texts or png before that throws a NullPointerException.
	 */
	public Activity current;

	/** Starts an activity as the launcher does. */
	public Activity start(Intent intent) throws Exception {
		// The intent must name an explicit component; its class is loaded by name and must extend
		// Activity, or asSubclass throws ClassCastException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the new activity through create, start and resume. The previous current is
		// only dropped, never paused or destroyed here.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		current = c.get();
		return current;
	}

	/** Lets the given time pass on the main looper, then follows each activity the app started meanwhile. */
	public Activity run(Duration d) throws Exception {
		// Advances the looper clock by d and runs every task that falls due in that time, so
		// delayed posts such as a splash timer fire.
		shadowOf(Looper.getMainLooper()).idleFor(d);
		Intent next;
		// Each call pops one queued intent, so every started activity is seen exactly once.
		// Implicit intents have no class to build, so they are dropped and the loop moves on to
		// the next one.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				continue;
			}
			start(next);
			// Idling without advancing the clock runs what the new activity posted at once. That
			// may start yet another activity, which the same loop then follows, so a chain A→B→C
			// ends with C in current.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return current;
	}

	/** Runs the main looper until the app's background work makes the condition true (10 s at most); says whether it did. */
	public boolean until(java.util.function.BooleanSupplier condition) throws Exception {
		// Uses a wall-clock deadline because the app's background threads run in real time, not
		// looper time. Each round costs at least 20 ms of real time and 50 ms of looper time, so
		// 10 s allows about 500 rounds and up to about 25 s of looper time. A condition that is
		// already true returns at once without running the looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Gives background threads real time to finish before their posted results are drained
			// by run.
			Thread.sleep(20);
			run(Duration.ofMillis(50));
		}
		return true;
	}

	/** The texts shown on the screen, one a line. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		collect(current.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * A depth-first walk in view-tree order. A view that is not VISIBLE (INVISIBLE or GONE) is
	 * skipped together with all its children, and empty TextViews add nothing. Buttons are
	 * TextViews, so their labels appear in order, which lets tests match runs such as
	 * "name\nversion\n".
	 */
	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Writes a PNG of the screen. */
	public void png(File f) throws Exception {
		View root = current.getWindow().getDecorView();
		// A root that has not been laid out reports size 0, so it falls back to 480×800.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		// Forces a measure and layout pass at exactly w×h so that draw has sizes to work with.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// getParentFile() is null for a bare file name, which makes this throw, so f needs a
		// directory part such as target/screen.png; mkdirs creates that directory when it is
		// missing.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
