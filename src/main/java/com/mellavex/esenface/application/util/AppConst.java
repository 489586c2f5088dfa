/*
 * Collects the shared constants for the app-store download feature: install status strings,
 * download and handler message codes, intent action names, display colors, and the storage folder
 * for downloaded packages. It also builds the base URL used to request an app's icon or pictures.
 */
package com.mellavex.esenface.application.util;

import com.mellavex.esenface.util.util.FileUtil;

import java.io.File;

public class AppConst {
	public final static String APP_PART = "_";
	public final static String DOT = ".";
	public final static String APP_INSTALL = "install";
	public final static String APP_UPDATE = "update";
	public final static String PLATFORM = "android";
	public final static String APP_INSTALL_CN = "安装";
	public final static String APP_INSTALLING_CN = "安装中...";
	public final static String APP_WAITING_DOWNLOAD_CN = "等待下载";
	public final static String APP_NAME_PART = "_phone_android_";
	public final static String ACTION_APP_DOWMLOAD_SERVICE = "com.mellavex.esenface.application.service.DOWNLOADAPP_SERVICE";
	public static final String APP_DOWNLOAD_PROGRESS_RECEIVER = "android.intent.action.DOWNLOAD_RECEIVER";
	public final static String APP_APK="apk";
	public final static String STATUS_UNINSTALL="0";
	public final static String STATUS_INSTALLED="1";
	public final static String STATUS_EXSIST_UPDATE="2";
	/**
	 * Download states are ints. The negative values -1 (not downloading) and -2 (waiting) mark
	 * states with no progress, so they cannot be confused with a progress value.
	 * AppDetailHelper.isDownloadingApk returns STATUS_NOT_DOWMLOAD when it finds no entry.
	 */
	public final static int DOWMLOAD_ING=0;
	public final static int DOWMLOAD_FINISH=1;
	public final static int STATUS_NOT_DOWMLOAD=-1;
	/**
	 * AppDetailHelper uses PIC_DOWN_FINISH and PIC_ADD_VIEW as Message.what codes for its handler.
	 */
	public final static int PIC_DOWN_FINISH=2;
	public final static int TIME_OUT=3;
	public final static int PIC_ADD_VIEW=4;
	public static final int NO_DATA=5;
	public static final int STATUS_WAITING_DOWNLOAD = -2;
	public static final int UPDATE_UI_LISTVIEW = 0x0002;
	public final static String IS_CONNECT = "isConnect";
	public final static String IS_FINISH = "isFinish";
	public static final String PERCENT = "%";
	/**
	 *  app路径
	 */
	public final static String ROOTDIR = "app";
	public static final String APP_DETAIL_INTALL_FINISH="app_detail_inatall_finash.inf"; 
	
	//蓝色
	public static final String COLOR_BLUE="#448dd1";
	public static final String COLOR_GREEN="#21c700";
	public static final String COLOR_RED="#ff6000";
	/**
	 * fu is used only to compute APP_PATH, which is fixed once at class load. The ROOTDIR, APP_APK
	 * and separator pieces are appended directly to whatever getSDPATH returns.
	 */
	static FileUtil fu =new FileUtil();
	public static final String APP_PATH = fu.getSDPATH()+ROOTDIR+File.separator+APP_APK+File.separator;
	//获取应用icon 或 pic url前半段
	public static String getRequestUrlFirstHalf(String device){
		// The query carries act, pid, device and platform. Callers append "&filename=" and "&aid="
		// themselves, and device is inserted without URL encoding.
		String requestUrlFirstHalf="http://store.example/mobapp/mobproduct.do?act=getappiconorpic&pid=esen"+
		"&device="+device+"&platform=android";
		return requestUrlFirstHalf;
	}
	
}
