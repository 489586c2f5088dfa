package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crosswalk's XWalkPreferences (not available here): process-wide switches.
 * REMOTE_DEBUGGING switches WebView content debugging; ALLOW_UNIVERSAL_ACCESS_FROM_FILE is
 * applied by XWalkView to its WebView on each load.
 */
public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";
	public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

	private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

	public static synchronized void setValue(String key, boolean enabled) {
		values.put(key, enabled);
		if (REMOTE_DEBUGGING.equals(key)) {
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
	}

	static synchronized boolean getValue(String key) {
		Boolean value = values.get(key);
		return value != null && value;
	}
}
