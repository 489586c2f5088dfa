/*
 * Builds the main screen's menu and installs a child plugin packaged in the assets. getMenuList
 * fills a caller-supplied list with bulletin groups, an optional forum entry, and app entries.
 * installChildApp runs the install once per Constants.isFirstInMain on a background thread. It
 * reports REFRESH or NO_REFRESH through the handler given to the constructor.
 */
package com.mellavex.esenface.main.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.bulletin.bean.BulletinGroup;
import com.mellavex.esenface.bulletin.dao.BulletinDao;
import com.mellavex.esenface.bulletin.dao.BulletinGroupDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.List;

import org.apkplug.Bundle.InstallBundler;
import org.apkplug.Bundle.installCallback;
import org.apkplug.app.FrameworkFactory;
import org.apkplug.app.FrameworkInstance;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class MainHelper {
	private Context context;
	private Handler handler;
	public static final int REFRESH = 1;
	public static final int NO_REFRESH = 2;

	/**
	 * The context is used for install checks and for starting the plugin framework. The handler
	 * receives REFRESH or NO_REFRESH.
	 */
	public MainHelper(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Appends to the given list and does not clear it, so calling it twice on the same list
	 * duplicates the entries.
	 */
	public static void getMenuList(List<Object> menuList) {
		BulletinGroupDao bgDao = new BulletinGroupDao();
		BulletinDao bdao = new BulletinDao();

		List<Object> bgList = bgDao.getBulletinGroupList();
		String groupId = "";
		int unReadCount = 0;
		if (bgList != null && bgList.size() > 0) {
			for (int i = 0; i < bgList.size(); i++) {
				BulletinGroup bg = (BulletinGroup) bgList.get(i);
				groupId = bg.getGroupId();
				unReadCount = bdao.getUnReadBulletinCountByGid(groupId, 0);
				// Each group's unread total is its stored new count plus unread bulletins from the
				// DAO. For example, a new count of 2 plus 3 unread gives 5.
				bg.setUnReadCount(bg.getNewCount() + unReadCount);
				menuList.add(bg);
			}
		}
		isHasBBS(menuList);
		String packageName = EsenApplication.getContext().getPackageName();
		// Package names containing "pad" list installed apps. All others get one fixed analysis
		// app entry that is not checked for installation.
		if (!Util.isNullOrEmpty(packageName) && packageName.contains("pad")) {
			// 添加已安装的应用
			addAppToMenuList(menuList);
		} else {
			AppEntity app = new AppEntity();
			app.setName("移动分析");
			app.setPackageName("com.mellavex.bi");
			app.setActicityName("com.mellavex.bi.MainActivity");
			menuList.add(app);
		}
	}

	private static void addAppToMenuList(List<Object> menuList) {
		AppDao appDao = new AppDao();
		List<Object> applist = appDao.getAppList();
		if (applist != null && applist.size() > 0) {
			Context context = EsenApplication.getContext();
			for (int i = 0; i < applist.size(); i++) {
				AppEntity app = (AppEntity) applist.get(i);
				if (AppUtil.isAvilible(context, app.getPackageName())) {
					// 如果手机已经安装该app
					menuList.add(app);
				}
			}
		} else {
			// If the app table is empty, this falls back to the entry in Constants.appMap. It is
			// added only when the name, package and activity are all non-empty and the package is
			// installed.
			if(Constants.appMap != null && Constants.appMap.size() > 0){
				String biName = Constants.appMap.get("name");
				String biPackageName = Constants.appMap.get("packagename");
				String biActivityName = Constants.appMap.get("activityname");
				if(!Util.isNullOrEmpty(biName) && !Util.isNullOrEmpty(biPackageName) && !Util.isNullOrEmpty(biActivityName)){
					if(AppUtil.isAvilible(EsenApplication.getContext(), biPackageName)){
						AppEntity app = new AppEntity();
						app.setName(biName);
						app.setPackageName(biPackageName);
						app.setActicityName(biActivityName);
						menuList.add(app);
					}
				}
			}
		}
	}

	public static void isHasBBS(List<Object> menuList) {
		if (Constants.ifhasBBS) {
			// This group carries only a name and no group id or counts.
			BulletinGroup group = new BulletinGroup();
			group.setGroupName("论坛");
			menuList.add(group);
		}
	}
	
	Runnable installAppRunnable = new Runnable() {

		@Override
		public void run() {
			doInstallChildApp();
		}
	};
	
	public void installChildApp(){
		// The flag is cleared right after the thread starts, so later calls skip the install even
		// while it is still running.
		if (Constants.isFirstInMain)
			new Thread(installAppRunnable).start();
		Constants.isFirstInMain = false;
	}


	/**
	 * 安装子应用
	 */
	private void doInstallChildApp() {
		String packageName = Constants.appMap.get("packagename");
		String apkName = Constants.appMap.get("apkname");
		String appVersion = Constants.appMap.get("apkversion");
		// The install needs the package name, asset file name and version, and the asset must
		// exist. Missing data reports NO_REFRESH.
		if (!Util.isNullOrEmpty(apkName) && !Util.isNullOrEmpty(packageName) && !Util.isNullOrEmpty(appVersion) && Util.exsitAssetsFile(apkName) ) {
			String currentVersion = AppUtil.getPluginVersion(packageName);
			// Install is skipped only when the package is already present and
			// compareVersion(bundled, installed) does not return 1.
			if (AppUtil.isAvilible(context, packageName)
			 && (CheckUpdateHelper.compareVersion(appVersion, currentVersion) != 1 )) {
				// 如果手机已经安装
				handler.sendEmptyMessage(NO_REFRESH);
			} else {
				try {
					// Every outcome below clears this flag, so other code can see that an install
					// is in progress.
					Constants.isInstallingApp = true;
					FrameworkInstance frame = FrameworkFactory.getInstance().start(null, context);
					BundleContext bcontext = frame.getSystemBundleContext();
					InstallBundler ib = new InstallBundler(bcontext);
					ib.installForAssets(apkName, appVersion, null, new installCallback() {
						@Override
						public void callback(int result, Bundle bundle) {
							// Results 5 and 7 are treated as success and ask the UI to refresh.
							// Any other result reports NO_REFRESH.
							if (result == 5 || result == 7) {
								Log.d("", String.format("插件安装 %s ： %d", bundle.getName(), result));
								Constants.isInstallingApp = false;
								handler.sendEmptyMessage(REFRESH);
							} else {
								Constants.isInstallingApp = false;
								Log.d("", String.format("插件安装失败 ：%d", result));
								handler.sendEmptyMessage(NO_REFRESH);
							}
						}
					});
				} catch (Exception e) {
					Constants.isInstallingApp = false;
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
					// After reporting NO_REFRESH, the app ends its own process.
					handler.sendEmptyMessage(NO_REFRESH);
					int nPid = android.os.Process.myPid();
					android.os.Process.killProcess(nPid);
				}
			}
		} else {
			handler.sendEmptyMessage(NO_REFRESH);
		}
	}
}
