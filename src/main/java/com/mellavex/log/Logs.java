/*
 * Holds the content provider authority for log data and the content URI of its loginfo path.
 */
package com.mellavex.log;

import android.net.Uri;
import android.provider.BaseColumns;

public class Logs {
	public static final String AUTHORITY = "com.mellavex.esenface.log.logcontentprovider";

	public static final class LogInfo implements BaseColumns {
		public static final Uri LOGINFO_CONTENT_URI = Uri
				.parse("content://" + Logs.AUTHORITY + "/loginfo");
	}
}
