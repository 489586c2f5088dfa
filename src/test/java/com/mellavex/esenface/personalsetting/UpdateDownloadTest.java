package com.mellavex.esenface.personalsetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A newer version on update.example is offered, downloaded with its progress and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest extends ProductService {
	@Test
	public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
		byte[] apk = new byte[50000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		hold("1.1", apk);
		final AtomicBoolean exit = new AtomicBoolean();
		System.setSecurityManager(new SecurityManager() { // the app then ends its process on its own threads
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				if (!Thread.currentThread().getName().equals("main")) { // not the test runner's own exit
					exit.set(true);
					throw new SecurityException("the app's exit");
				}
			}
		});
		check();
		ProgressDialog bar = download("1.1");
		Intent install = SettingsTest.started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertEquals("esenface_1.1.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100); // the steps reached the dialog
		assertFalse(bar.isShowing());
		assertTrue(phone.until(exit::get));
	}
}
