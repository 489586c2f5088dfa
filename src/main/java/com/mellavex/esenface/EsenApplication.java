/*
 * Process-wide setup and shutdown. onCreate records the application context, starts the apkplug
 * framework and picks phone or tablet storage directories from the package name. It then installs
 * the crash handler and initialises JPush. A list of live activities is kept so that exit() can
 * finish them all. exit() stops the background services, clears the download progress maps and
 * writes logout and finish log entries. Online, it sends a logout request on a new thread before
 * finishing activities, closing the database and ending the process. Offline, it does those last
 * steps directly.
 */
package com.mellavex.esenface;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.mellavex.esenface.application.service.DownloadAppService;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.interletter.service.DownloadMsgAttachmentService;
import com.mellavex.esenface.interletter.service.UpdateMsgService;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.CrashHandler;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apkplug.app.FrameworkFactory;
import org.apkplug.app.FrameworkInstance;

public class EsenApplication extends Application {
	/**
	 * Stays null if framework start-up throws, since the exception is only logged.
	 */
	private static FrameworkInstance frame;

	public static FrameworkInstance getFrame() {
		return frame;
	}

	/**
	 * Finished activities are pruned only when a new one is added; the same activity added twice
	 * appears twice.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	private static EsenApplication instance;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	private static Context context;

	@Override
	public void onCreate() {
		// Assigned first so getContext() has a value for anything started later in onCreate; it
		// returns null before this point.
		context = getApplicationContext();
		Log.d(TAG, "[StartApplication] onCreate");
		super.onCreate();
		try {
			frame = FrameworkFactory.getInstance().start(null, this);// 获取框架
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}

		try {
			String packageName = context.getPackageName();
			// A package name containing "pad" selects the tablet directories. Any other name, or
			// an exception while reading it, falls back to the phone directories, so rootDir and
			// biRootDir are always set.
			if (!Util.isNullOrEmpty(packageName) && packageName.contains("pad")) {// 假如是平板
				FileUtil.rootDir = "com.mellavex.esenface4pad";
				FileUtil.biRootDir = "com.mellavex.bi4pad";
			} else {
				FileUtil.rootDir = "com.mellavex.esenface";
				FileUtil.biRootDir = "com.mellavex.bi";
			}
		} catch (Exception e) {
			FileUtil.rootDir = "com.mellavex.esenface";
			FileUtil.biRootDir = "com.mellavex.bi";
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志

		JPushInterface.init(this); // 初始化 JPush
	}

	private static final String TAG = "JPush";

	public static Context getContext() {
		return context;
	}

	// 单例模式中获取唯一的EsenApplication实例
	public static EsenApplication getInstance() {
		// Creates the object on first call and reuses it afterwards; the activity list used by
		// addActivity and exit belongs to that object.
		if (null == instance) {
			instance = new EsenApplication();
		}
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		// Removing finishing activities first keeps the list from growing with screens that are
		// already closing.
		Iterator<Activity> iterator = activityList.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isFinishing()) {
				iterator.remove();
			}
		}
		activityList.add(activity);
	}

	// 遍历所有Activity并finish
	public void exit() {
		exit(true);
	}

	// 遍历所有Activity并finish
	public void exit(boolean isNormal) {
		try {
			// 停止监听网络状态的服务
			Intent intentNetwork = new Intent(context, NetworkStateService.class);
			context.stopService(intentNetwork);

			// 停止从服务端下载消息附件的service
			Intent downloadIntent = new Intent(context, DownloadMsgAttachmentService.class);
			context.stopService(downloadIntent);
			// Cleared right after its download service is stopped, so no progress entry outlives
			// the download.
			Constants.msgProgressMap.clear();

			// 停止更新消息系统信息的Service
			Intent updateIntent = new Intent(context, UpdateMsgService.class);
			context.stopService(updateIntent);

			// 停止下载应用的service
			Intent downloadAppIntent = new Intent(context, DownloadAppService.class);
			context.stopService(downloadAppIntent);
			// Deletes the partly downloaded package before its progress map is cleared, so nothing
			// refers to a file that is gone.
			AppUtil.deleteDownloadingApkIfExsist();
			Constants.progressMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		LogUtil.addLogItemToMap(LogUtil.ES_LOGOUT_SERVER, "退出登录服务器");
		LogUtil.addLogItemToTable(LogUtil.ES_LOGOUT_SERVER);// 写入日志库
		LogUtil.addLogItemToTable(LogUtil.ES_START_FINISH);// 写入日志库
		// The network flag decides whether a logout request is sent before the activities are torn
		// down.
		if (Constants.isNetConnect) {
			new Thread(loginOutThread).start();
		} else {
			for (Activity activity : activityList) {
				activity.finish();
			}
			try {
				// The manager is initialised with a new helper before closing, so getInstance()
				// has an instance even if none was set up earlier.
				DatabaseManager.initializeInstance(new DatabaseHelper());
				DatabaseManager.getInstance().closeDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isNormal) {
				System.exit(0);
			}
		}
	}

	/**
	 * Runs off the main thread because it makes a blocking HTTP call. The default server's URL is
	 * used, or Constants.serverUrl when that is null or empty. The path "esmain/mobileplatform.do"
	 * is appended directly, so the base must end with a separator. The response is ignored, and
	 * the process exits whether or not the request succeeded.
	 */
	Runnable loginOutThread = new Runnable() {
		public void run() {
			ServerDao serverdao = new ServerDao();
			Server server = serverdao.getDefaultServer();
			String serverUrl = null;
			if (server != null) {
				serverUrl = server.getServerUrl();
			}
			if (Util.isNullOrEmpty(serverUrl)) {
				serverUrl = Constants.serverUrl;
			}
			String url = serverUrl + "esmain/mobileplatform.do";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("act", "loginout"));
			Util.getStringFromURL(url, params);
			for (Activity activity : activityList) {
				activity.finish();
			}
			try {
				DatabaseManager.initializeInstance(new DatabaseHelper());
				DatabaseManager.getInstance().closeDB();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}

			System.exit(0);
		}
	};
}
