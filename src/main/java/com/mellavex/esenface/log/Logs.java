/*
 * Holds the content provider authority, the loginfo URI and the column names used to read and
 * write log rows.
 */
package com.mellavex.esenface.log;

import android.net.Uri;
import android.provider.BaseColumns;

public class Logs {
	
	public static String AUTHORITY = "com.mellavex.esenface.log.logcontentprovider";
	
	public static final class LogInfo implements BaseColumns
	{
		/**
		 * Computed once, when LogInfo is first initialized, so a later change to the non-final
		 * AUTHORITY does not alter it.
		 */
		public static final Uri LOGINFO_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/loginfo");
		
		public static final String ID = "id";
		public static final String SID = "sid";
		public static final String APPNAME = "appname";
		public static final String MODNAME = "modname";
		public static final String MODOP = "modop";
		public static final String DES ="des";
		public static final String DURATION = "duration";
		public static final String STARTTIME = "starttime";
		
	}
}
