package org.apkplug.app;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for apkplug's FrameworkFactory (the plug-in framework, not available here). start
 * gives the one FrameworkInstance of the app: EsenApplication and MainHelper both call it and
 * get the same registry. A new application context (as each Robolectric test makes) gets a new
 * instance, read back from that context's files dir.
 */
public class FrameworkFactory {
	private static final FrameworkFactory factory = new FrameworkFactory();
	private FrameworkInstance frame;

	public static FrameworkFactory getInstance() {
		return factory;
	}

	/**
	 * @param activators the callers pass null; the stand-in starts no activators
	 */
	public synchronized FrameworkInstance start(List<Object> activators, Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (frame == null || frame.getContext() != app) {
			frame = new FrameworkInstance(app);
		}
		return frame;
	}
}
