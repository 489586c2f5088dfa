/*
 * Starts the app from IndexActivity as the launcher would, lets the looper run for a configurable
 * time while following every screen the app opens, then prints the class of the screen it reached
 * and its visible texts, and writes a PNG of it. Native graphics mode makes the picture a real
 * rendering.
 */
package com.mellavex.esenface;

import android.content.Intent;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.mellavex.esenface.login.activity.IndexActivity;

/**
 * Starts the app as a phone does (README: mvn -q test -Dtest=Start): the app's own EsenApplication, then
 * IndexActivity from the launcher, past the splash delay; prints the screen it reaches and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		phone.start(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
		// The time comes from the system property seconds and defaults to 4 s; for example
		// -Dseconds=8 runs the looper for 8 s before the screen is read.
		phone.run(Duration.ofSeconds(Long.getLong("seconds", 4)));
		System.out.println("screen: " + phone.current.getClass().getName());
		System.out.print(phone.texts());
		File png = new File("target/screen.png");
		// Lays out and draws the current screen, creating target/ if it does not exist yet.
		phone.png(png);
		System.out.println("picture: " + png.getAbsolutePath());
	}
}
