package com.mellavex.esenface.util.constants;

/**
 * 预置服务器的配置。没有配置时为空字符串：没有默认服务器时进入服务器管理或登录页面。
 */
public class ConfConst {
	/** 预置服务器地址 */
	public static String YS_URL = "";
	/** 预置服务器的用户 */
	public static String YS_USERID = "";
	/** 预置服务器的密码（明文，保存前用 Util.enctryptPw 加密）；为空时不保存密码 */
	public static String YS_USEPW = "";
	/** 预置服务器名称 */
	public static String YS_SERVERNAME = "";
	/** 预置服务器的用户名 */
	public static String YS_USERNAME = "";
}
