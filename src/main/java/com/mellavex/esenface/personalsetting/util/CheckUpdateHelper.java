/*
 * Asks a remote endpoint for the newest version of this app package for a given device, compares
 * it with the installed version, and then either installs an already downloaded APK or offers to
 * download it. getCheckUpdateRunnable runs getLastestVersion off the main thread and posts the
 * result to the caller's Handler as GET_NO_VERSION or GET_LASTEST_VERSION.
 * checkUpdateDetailOperate then decides what to do from lastestVersion and the current activity
 * name. On download, DownloadEsenfaceService is started with a URL and file name built from the
 * package name, device and version. Each path reads only the fields that some constructor sets, so
 * the constructor must match the path used.
 */
package com.mellavex.esenface.personalsetting.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.application.service.DownloadEsenfaceService;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckUpdateHelper {
	private Context context;
	private Handler handler;
	private String device;
	private String lastestVersion;
	private ProgressDialog pbarDialog;

	public CheckUpdateHelper(Context context,String device,String lastestVersion,
			ProgressDialog pbarDialog) {
		this.device=device;
		this.context=context;
		this.lastestVersion=lastestVersion;
		this.pbarDialog=pbarDialog;
	}
	public CheckUpdateHelper() {

	}

	public  CheckUpdateHelper(Handler handler,String device,Context context) {
		this.handler=handler;
		this.device=device;
		this.context=context;
	}

	public CheckUpdateHelper(Context context, String device,
			String lastestVersion) {
		this.device=device;
		this.context=context;
		this.lastestVersion=lastestVersion;		
	}
	public CheckUpdateHelper(Context context,
			String device, ProgressDialog pbarDialog) {
		this.device=device;
		this.context=context;
		this.lastestVersion=lastestVersion;	
		this.pbarDialog=pbarDialog;
	}


	/**
	 * 定位为检查更新开辟独立的线程
	 * @return Runnable
	 */
	public Runnable getCheckUpdateRunnable(){
		// The runnable calls getLastestVersion, which requests a URL, so it belongs on a worker
		// thread; it posts to handler, which only the Handler-taking constructor sets.
		Runnable runnable=new Runnable() {

			@Override
			public void run() {
				String lastestVersion=getLastestVersion();
				if (lastestVersion==null) {
					//hander发送一个消息队列
					handler.sendEmptyMessage(GET_NO_VERSION);
				}else {
					// The version string travels with the message under the key "lastestVersion",
					// with GET_LASTEST_VERSION as its code.
					Util.sendMsg2Handler("lastestVersion", lastestVersion, GET_LASTEST_VERSION, handler);
				}
			}
		};
		return runnable;
	}
	
	/**
	 * Values of msg.what that the runnable from getCheckUpdateRunnable posts.
	 */
	public static final int GET_NO_VERSION=0;
	public static final int GET_LASTEST_VERSION=1;
	/**
	 * 比较版本号的大小
	 * 
	 * @param version1
	 * @param version2
	 * @return version1>version2 , 1 version1<version2 -1 version1=version2 0
	 */
	public static int compareVersion(String version1, String version2) {
		// Compares numerically part by part, so "1.10" against "1.9" gives 1 because 10 > 9. "1.2"
		// against "1.2.0" gives -1: at i=2 the shorter array has run out first.
		int[] vi1 = getVersionIntArr(version1);
		int[] vi2 = getVersionIntArr(version2);
		// A null or empty version ranks below any non-empty one, and two of them compare equal.
		if (vi1 == null) {
			return vi2 == null ? 0 : -1;
		}
		if (vi2 == null) {
			return 1;
		}
		int len = Math.max(vi1.length, vi2.length);
		for (int i = 0; i < len; i++) {
			if (i >= vi1.length) {
				return -1;
			}
			if (i >= vi2.length) {
				return 1;
			}
			if (vi1[i] > vi2[i]) {
				return 1;
			}
			if (vi1[i] < vi2[i]) {
				return -1;
			}
		}
		// 前面都相等
		return 0;
	}
	private static int[] getVersionIntArr(String version) {
		if (version == null || version.length() == 0) {
			return null;
		}
		// Splits on a literal dot; split drops trailing empty parts, so "1.2." yields the same
		// array as "1.2".
		String[] spl = version.split("\\.");
		int[] vi = new int[spl.length];
		for (int i = 0; i < spl.length; i++) {
			vi[i] = str2int(spl[i], 0);
		}
		return vi;
	}
	/**
	 * A part that is not an integer, such as "3b", logs the parse exception and counts as def,
	 * which is 0 here.
	 */
	private static int str2int(String str, int def) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		return def;
	}

	/**
	 * 格式化字符串，长度不够的右边用字符填充 如果字符串长度大于给定的长度，则截取 大于给定长度的字符串
	 * 
	 * @param s
	 *            需要处理的字符串
	 * @param l
	 *            需要格式化的长度
	 * @param c
	 *            填充的字符
	 * @return 格式化后的字符串
	 */
	public static final String setStrLength(String s, int l, char c) {
		// Length is measured in bytes of the default charset, and padding adds l minus that byte
		// count. For example, s="ab", l=4, c='*' gives "ab**", and a null s with l=3 gives "***".
		if (l <= 0) {
			return null;
		}
		StringBuffer sb;
		int rl = 0;
		if (s != null) {
			byte[] bb = s.getBytes();
			rl = bb.length;
			if (rl > l) {
				return new String(bb, 0, l);
			}
			sb = new StringBuffer(s);
		} else {
			sb = new StringBuffer(l);
		}
		for (int i = rl; i < l; i++) {
			sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Sends action, org, platform, package name and device as parameters and returns the raw
	 * response; the runnable treats null as no version available.
	 */
	protected String getLastestVersion(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getlastestversion"));
		params.add(new BasicNameValuePair("org", "esen"));
		params.add(new BasicNameValuePair("plt", "android"));
		params.add(new BasicNameValuePair("packagename", context.getPackageName()));
		params.add(new BasicNameValuePair("device", device));

		String res=Util.getStringFromURL("http://update.example/esenapp/mobproduct.do", params);
		return res;
	}

	/**
	 * The URL path uses the MD5 of the package name and the device as folders and the
	 * AppListHelper prefix as the file name; unlike the saved file name, it carries no version.
	 */
	private String getDownloadFileUrl(){

		String packageName=context.getPackageName();
		return "http://update.example/esenapp" + File.separator + "app" + File.separator + "esen" + File.separator + Util.getMD5Str(packageName) 
				+ File.separator + "android" + File.separator + device + File.separator + AppListHelper.getFilePrefix(packageName) + ".apk";

	}

	/**
	 * Builds "<prefix>_<lastestVersion>.apk" under the FileUtil SD path; checkUpdateDetailOperate
	 * uses its existence to tell whether this version is already downloaded, and getFileName
	 * builds the same name.
	 */
	public String getSaveFilePath(){
		String packageName=context.getPackageName();
		String fileName=AppListHelper.getFilePrefix(packageName)+"_"+lastestVersion+"."+"apk";
		FileUtil fu=new FileUtil();
		return fu.getSDPATH()+fileName;
	}

	public static final String ACTION_FILE_DOWMLOAD_SERVICE="com.mellavex.esenface.DOWNLOAD_FILE_SERVICE";
	public static final String ACTION_FILE_DOWMLOADMAIN_SERVICE="com.mellavex.esenface.DOWNLOAD_FILE_MAIN_SERVICE";

	private String getFileName(){
		String packageName=context.getPackageName();
		String fileName=AppListHelper.getFilePrefix(packageName)+"_"+lastestVersion+"."+"apk";
		return fileName;
	}

	/**
	 * The confirm action starts DownloadEsenfaceService with ACTION_FILE_DOWMLOADMAIN_SERVICE and
	 * the downloadUrl and fileName extras, then shows pbarDialog. Any exception is logged and not
	 * rethrown.
	 */
	DialogInterface.OnClickListener
	downloadAppOnMain = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent servicee;
			try {
				servicee = new Intent(context,DownloadEsenfaceService.class);
				servicee.setAction(ACTION_FILE_DOWMLOADMAIN_SERVICE);
				Bundle bundle=new Bundle();
				bundle.putString("downloadUrl", getDownloadFileUrl());
				bundle.putSerializable("fileName", getFileName());
				servicee.putExtras(bundle);
				if(servicee!=null){
					context.startService(servicee);
					pbarDialog.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),
						Util.getStackTrace(e));
			}
		}
	};
	/**
	 * Declining the update from the main or login screens exits the whole application.
	 */
	DialogInterface.OnClickListener cancelLlistener=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EsenApplication.getInstance().exit();
		}
	};


	public void checkUpdateDetailOperate(){
		
		// The installed version must contain a dot; otherwise only a toast is shown and no
		// comparison happens.
		String currentVersion= Util.getFullAppVersion();
            //关闭进度框
			Util.dismissProgressDialog();
			if(!currentVersion.contains(".")){			
				Util.showToast(context, "获取版本号异常");			
			}else{			
				// The current activity's class name picks the reaction. Main and login screens get
				// a dialog with an exit option, and other screens get a plain dialog or a direct
				// install.
				String name=Util.getCurrentActivityName(context).toString();			
				// Only a strictly newer remote version (result 1) goes on; an equal, older or
				// empty remote version falls to the else branch.
				if(compareVersion(lastestVersion, currentVersion)==1){
					//本地存在最新的版本文件
						File lastestVersionfile=new File(getSaveFilePath());
						// When the file exists, main and login screens still prompt through
						// downloadAppOnMain, while any other screen installs the saved file
						// directly.
						if(lastestVersionfile.exists()){
							//安装最新版本
							if(
									"com.mellavex.esenface.main.activity.EsenMainActivity".equals(name)||
									"com.mellavex.esenface4pad.main.activity.EsenMainActivity".equals(name)||
									"com.mellavex.esenface.login.activity.LoginActivity".equals(name) ||
									"com.mellavex.esenface4pad.login.activity.LoginActivity".equals(name)){
								Util.showUpdateAlertDialog(context,"", 
										"检测到新版本v"+lastestVersion+",点击确定,开始更新", downloadAppOnMain,cancelLlistener);
							}else{
								//关闭已运行的插件，安装新的apk
								AppUtil.installApkFileNotPlugin(lastestVersionfile,context);
							}						
						}else{						
							// While this flag is set, only a toast is shown, so no second download
							// is offered.
							if(Constants.isDownloadingApp==true){
								Util.showToast(context, "新版本app正在下载");
							}else{
								//下载
								//当前activity是EsenMainActivity或者LoginActivity时，弹出带退出选项的更新提示
								if(
										"com.mellavex.esenface.main.activity.EsenMainActivity".equals(name)||
										"com.mellavex.esenface4pad.main.activity.EsenMainActivity".equals(name)||
										"com.mellavex.esenface.login.activity.LoginActivity".equals(name) ||
										"com.mellavex.esenface4pad.login.activity.LoginActivity".equals(name)){
									Util.showUpdateAlertDialog(context,"", 
											"检测到新版本v"+lastestVersion+",点击确定,开始更新", downloadAppOnMain,cancelLlistener);
								}else{
									Util.showAlertDialog(context,"", 
											"检测到新版本v"+lastestVersion+",点击确定,开始更新", downloadAppOnMain);
								}						
							}
						}
					}
				else{
					// 不高于当前版本
					String phonePersonlSettingActivityStr="com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity";
					String padPersonlSettingActivityStr="com.mellavex.esenface4pad.personnal.personnalsetting.activity.PersonalSettingActivity";
					// The "already latest" toast appears only on the phone or pad personal
					// settings screens; other screens get no feedback.
					if(phonePersonlSettingActivityStr.equals(name)||padPersonlSettingActivityStr.equals(name)){
						Util.showToast(context, "当前已是最新版本");
					}
				}
			}	
	}
}
