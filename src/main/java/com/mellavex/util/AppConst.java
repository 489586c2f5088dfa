/*
 * Holds app-wide constants and mutable static settings that other classes share, such as the
 * server address, login, session id, server id and device uuid. serverId feeds the report list
 * table names and the map image directory, and uuid is sent with the device parameters.
 */
package com.mellavex.util;

import android.app.ProgressDialog;

/**
 * 存放常量的类
 *
 */
public class AppConst {

	/**String形式的值为空*/
	public static final String EMPTY_STR = "";
	
	public static final String RPT_LIST_DIR_NAME = "rptlist";
	public static final String PORTALLIST_DIR_NAME = "portallist";
	
	/** 下载目录的名称，用来存放报表列表和报表数据文件 */
	public static final String DOWNLOAD_DIR_NAME = "download";
	public static final String RPT_DIR_NAME = "rpts";
	
	/** POST提交时的分隔符 */
	public static final String SYMBOL_EQUAL = "=";
	/** POST提交时的分隔符 */
	public static final String SYMBOL_AND = "&";
	/**分号，手机sessionId时，分开sessionId;*/
	public static final String SYMBOL_SEMICOLON = ";";
	
	/** 存放session的key */
	public static final String SSESION_ID = "JSESSIONID";
	/** 存放session的值 */
	public static String jsessionId = "";
	/**服务器的url*/
	public static String serverUrl = "http://192.168.1.65:8081/bi421/";
	/**用户名*/
	public static String userName = "admin";
	/**用户密码*/
	public static String userPw = "PASSWORD_PLACEHOLDER";
	
	public static final String MOBILE_INTERFACE = "esmain/mobileplatform.do";
	public static final String MOBILE_INTERFACE_LOG = "esmain/mobilelog.do";
	public static final String BI_INTERFACE = "bimobile.do";
	
	/**
	 * ImageUtil reads this when its class is initialized to build IMAGE_ROOT, so a later change
	 * here does not move the map image directory, though new ReportListDbOperate instances pick it
	 * up.
	 */
	public static String serverId = "1";
	public static final String APP_EN_NAME = "esenbi";
	
	public static final String NO_NETWORK_STR = "无法连接到服务器!";
	public static final String MAIN_TITLE_STR = "门户列表" ;
	
	public static final String MSG_NO_SERVER_CONNECT = "无法连接服务器，请检查是否在同一网络";
	public static final String MSG_NO_NETWORK = "无法连接服务器，请开启网络";
	
	/**定义进度提示框*/
	public static ProgressDialog progressDlg = null;
	
	public static final String SYMBOL_RETURN = "\r\n";
	public static final String UTF_8 = "UTF-8";
	
	public static final int TITLE_HEIGHT = 45;
	
	public static final String OKBTN_CAP = "确认";
	public static final String CANCELBTN_CAP = "取消";
	public static final String ZIP_SUFFIX = ".zip";
	/**
	 * Unlike ZIP_SUFFIX this has no leading dot, so callers add "." themselves, as ReportAdapter
	 * does.
	 */
	public static final String JPG_SUFFIX = "jpg";
	
	public static String uuid = "123"; 
	
}
