/*
 * Runs plugin apps as bundles inside an OSGi framework taken from EsenApplication. APK files are
 * installed through the BundleControl service, and installed bundles are found by the first
 * comma-separated part of their symbolic name; uninstall, presence check and version lookup all go
 * through that search, which rescans the installed bundles on every call. openApp starts an
 * activity in this package and passes the session values from Constants, plus a DESede-encoded
 * password, as extras. Other helpers check for a downloaded APK, delete one partly downloaded APK
 * listed in Constants.progressMap, and hand a standalone APK to the system installer.
 */
package com.mellavex.esenface.application.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DESede;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.Bundle.OSGIServiceAgent;
import org.apkplug.Bundle.installCallback;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * APP工具类
 */
public class AppUtil {
	
	/**
	 * 打开APP
	 * 
	 * @param activity
	 * @param context
	 */
	public static void openApp(String action, String activity, Context context) {
		String mpackageName = context.getPackageName();
		// The start-finish log entry is written only when the package name contains "pad".
		if(!Util.isNullOrEmpty(mpackageName) && mpackageName.contains("pad")) {			
			LogUtil.addLogItemToTable(LogUtil.ES_START_FINISH);
		}
		Intent intent = new Intent();
		// setClassName with a Context resolves the activity inside the caller's own package, so
		// activity must be a full class name from this app.
		intent.setClassName(context, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String drawKey = "YOUR_DESEDE_KEY";  //密钥1
		intent.putExtra("esen_url", Constants.serverUrl);
		intent.putExtra("esen_id", Constants.userId);
		intent.putExtra("esen_org", "esen");
		intent.putExtra("esen_serverid", Constants.serverId);
		intent.putExtra("esen_sessionid", Constants.sessionId);
		intent.putExtra("esen_isOnline", Constants.isNetConnect);
		// 携带uuid
		intent.putExtra("esen_uuid", Util.getDeviceUuid(context));
		try {
			// Encoding happens inside the try, so an encoding failure or a failed startActivity
			// has the same result: a toast, an exception log, and no launch.
			String encodePw = DESede.encode(Constants.userPw, drawKey).trim();
			intent.putExtra("esen_pw", encodePw);
			context.startActivity(intent);
		} catch (Exception e) {
			Util.showToast(context, "打开应用失败");
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}
	
	/**
	 * 卸载APP及其对应的插件
	 */
	public static void uninstallApkFile(String packageName, Context context) {
		// When no bundle matches, the method returns quietly and shows no toast.
		Bundle ab = getBundleByPkgName(packageName);
		if(ab == null) {
			return;
		}
		try {
			ab.uninstall();
		} catch (BundleException e) {
			Util.showToast(context, "卸载插件："+packageName+"出现错误");
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}
	
	/**
	 * 安装APK文件(从目录)
	 * 
	 * @param apkfile
	 * @param context
	 */
	public static void installApkFile(String apkfile, Context context) {
		try {
			// The default callback only logs the install status. The context argument is not used.
			install(apkfile, new myinstallCallback());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}
	
	/**
	 * This overload passes the caller's callback through to receive the install status. Exceptions
	 * are logged and not rethrown.
	 */
	public static void installApkFile(String apkfile, Context context, installCallback callback) {
		try {
			install(apkfile, callback);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}
	
	private static void install(String path, installCallback callback)
	{
		System.out.println("安装 :"+path);
		//安装插件
		org.osgi.framework.BundleContext mcontext	=(org.osgi.framework.BundleContext) EsenApplication.getFrame().getSystemBundleContext();
		OSGIServiceAgent<BundleControl> agent=new OSGIServiceAgent<BundleControl>(
				mcontext, BundleControl.class);
		try {
			agent.getService().install(mcontext, "file://"+path, callback, 1, false, false, false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		} 
	}
	
	/**
	 * 获取已安装APP
	 * 
	 * @return
	 */
	public static List<Bundle> getInstalledBundles() {
		// Each call builds a new list from the framework's current bundle array, so callers get a
		// snapshot that is never null.
		List<Bundle> bundles = new ArrayList<Bundle>();
		BundleContext mcontext	= (BundleContext) EsenApplication.getFrame().getSystemBundleContext();
		
		for (int i = 0; i < mcontext.getBundles().length; i++) {
			bundles.add(mcontext.getBundles()[i]);
		}
		
		return bundles;
	}
	
	/**
	 * 判断APP是否存在
	 * 
	 * @param context
	 * @param packagename
	 * @return
	 */
	public static boolean isAvilible(Context context, String packagename) {
		return getBundleByPkgName(packagename) != null;
	}
	
    private static Bundle getBundleByPkgName(String pkgName) {
		List<Bundle> bl = getInstalledBundles();
		
		if(bl != null) {
			for (int i = 0; i < bl.size(); i++) {
				Bundle ab = (Bundle) bl.get(i);
				String act = ab.getSymbolicName();
				if (act != null) {
					// Only the text before the first comma is compared, ignoring case. For
					// example, "com.x.app,extra" matches "COM.X.APP". pkgName must not be null.
					String[] strs = act.split(",");
					if(pkgName.equalsIgnoreCase(strs[0])) {
						return ab;
					}
				}
			}
		}
		return null;
    }
	
	/**
	 * 判断APK是否已下载
	 * 
	 * @param appName
	 * @param version
	 * @return
	 */
	public static boolean isDownload(String appName, String version) {
		// For example, appName "crm" and version "1.2" give "crm_phone_android_1.2.apk" in
		// AppConst.APP_PATH. A null appName becomes "null_…" through String.valueOf.
		String appFileName = new StringBuilder(String.valueOf(appName)).append("_phone_android_").append(
				version).append(".").append("apk").toString();
		String filePath = AppConst.APP_PATH;
		File apkfile = new File(filePath, appFileName);
		return apkfile.exists();
	}
	
	/**
	 * 删除下载中的 APK 如果存在
	 */
	public static void deleteDownloadingApkIfExsist() {
		// Entries whose progress value is below 100 count as unfinished downloads.
		if(!Constants.progressMap.isEmpty()) {
			Iterator<Map.Entry<String, Integer>> iter = Constants.progressMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Integer> entry = iter.next();
				String aid = (String) entry.getKey();
				
				// 仍在下载中的
				if (Integer.parseInt(entry.getValue().toString()) < 100) {
					// 删除 APK 文件
					AppDao appDao = new AppDao();
					AppEntity appObj = appDao.getAppEntityByAid(aid.toString());
					
					String appFileName = AppListHelper.getAppFileName(appObj);
					
					FileUtil fu = new FileUtil();
					// The file is looked up at SD root + "app/apk/" + the name built by
					// AppListHelper for the stored app record.
					String filePath = new StringBuilder(String.valueOf(fu.getSDPATH())).append("app")
							.append(File.separator).append("apk").toString();
					
					File file = new File(new StringBuilder(filePath).append(File.separator).append(appFileName).toString());
					
					FileUtil.deleteBrokenFile(file);
					
					// The method returns after the first unfinished entry, so it deletes at most
					// one file per call, chosen by the map's iteration order.
					return;
				}
			}
		}
	}
	
	/**
	 * 安装单个APK文件
	 * 
	 * @param filePath
	 * 
	 * @param context
	 */
	public static void installApkFileNotPlugin(File filePath, Context context) {
		Uri uri = Uri.fromFile(filePath);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		// ACTION_VIEW with the APK MIME type opens the system installer. NEW_TASK lets a
		// non-activity context start it, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps
		// list.
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(installIntent);
	}
	
	/**
	 * Status 5 (updated) and 7 (installed) are treated as success. Every other status is logged
	 * together with its text.
	 */
	private static class myinstallCallback implements installCallback{
		@Override
		public void callback(final int stutas, final Bundle bl){
			// 5: 更新成功, 7: 安装成功
			if(stutas == 5||stutas == 7){
				try {
					 Intent localIntent = new Intent();
				}finally{
					Log.d("插件安装成功", String.format("插件安装 %s", stutasToStr(stutas)));
				}
			}else{
				Log.d("插件安装成功", "插件安装失败 ："+stutasToStr(stutas));
			}
		}
		
		/**
		 * Codes 0 to 7 map to fixed descriptions. Any other value returns the invalid-status text.
		 */
		private String stutasToStr(int stutas){
			return (
					(stutas == 0)?"缺少SymbolicName":(
						(stutas == 1)?"已是最新版本":(
								(stutas == 2)?"版本号不正确":(
										(stutas == 3)? " 版本相等" :(
												(stutas == 4)?"无法获取正确的证书":(
														(stutas == 5)?"更新成功":(
																(stutas == 6)?"证书不一致":(
																		(stutas == 7)?"安装成功":"状态信息不正确"
																		)
																)
														)
												)
										)
								)
						)
					);
		}
	}
	
	/**
	 * Returns null when no installed bundle matches the package name.
	 */
	public static String getPluginVersion(String pkgName) {
		Bundle bundle = getBundleByPkgName(pkgName);
		if(bundle != null) {
			return bundle.getVersion(); 
		}
		return null;
	}
}
