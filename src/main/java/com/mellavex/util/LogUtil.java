/*
 * Thin wrapper that writes debug-level logcat lines under the caller's tag.
 */
package com.mellavex.util;

import android.util.Log;

/**
 * Debug output of the BI module, written to logcat. The event log that is uploaded to the server
 * is com.mellavex.log.LogsUtil.
 */
public class LogUtil {

	/**
	 * Callers pass e.getMessage(), which may be null; Log.d rejects a null message, so it is
	 * written as "null".
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
