package com.mellavex.esenface.util;

public class Const4Phone {
	/**
	 * These fields are non-final and evaluated once at class load. Reassigning PRE_PACKAGENAME
	 * later leaves the CLASSNAME_ values unchanged, e.g. still
	 * "com.mellavex.esenface.login.activity.IndexActivity".
	 */
	public static String PRE_PACKAGENAME = "com.mellavex.esenface";

	// IndexActivity
	public static String CLASSNAME_LoginIndex = PRE_PACKAGENAME + ".login.activity" + ".IndexActivity";
	
	// ServerManagerActivity
	public static String CLASSNAME_ServerManager = PRE_PACKAGENAME + ".personalsetting.server.activity" + ".ServerManagerActivity";
	
	// AddServerActivity
	public static String CLASSNAME_AddServer = PRE_PACKAGENAME + ".personalsetting.server.activity" + ".AddServerActivity";
	
	// ChooseContactActivity
	public static String CLASSNAME_ChooseContact = PRE_PACKAGENAME + ".interletter.activity" + ".ChooseContactActivity";
}
