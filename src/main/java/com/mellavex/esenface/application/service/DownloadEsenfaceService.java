/*
 * Downloads the app's own upgrade APK on a separate thread and then opens the system installer for
 * it. onStartCommand checks the requested file name and starts a DownloadFileThread that writes to
 * tmp.apk in the SD path. The thread reports through updateHandler, where the complete and fail
 * codes end the service and any other value is passed on as progress. On completion the temp file
 * is renamed to the requested name, the installer is launched and the application exits.
 */
package com.mellavex.esenface.application.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.personalsetting.util.DownloadFileThread;
import com.mellavex.esenface.util.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * 下载esenface升级包
 */
public class DownloadEsenfaceService extends Service {

	DownloadFileThread downFileThread;
	private static final int DOWNLOAD_SIZE = -3;
	/**
	 * Both state codes are negative, so any other what value reaching handleMessage is broadcast
	 * as progress, with msg.arg1 as the size.
	 */
	private static final int DOWNLOAD_FAIL = -1;
	private static final int DOWNLOAD_COMPLETE = -2;
	String TMP_FILE_NAME = "tmp.apk";
	Context context;
	/**
	 * Name the temp file is renamed to once the download completes.
	 */
	String realFileName;
	public DownloadEsenfaceService() {
		super();
		Log.i("service", "DownloadEsenfaceService");
	}

	@Override
	public void onCreate() {
		Log.i("service", "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i("service", "onDestroy");
		if (downFileThread != null)
			downFileThread.interuptThread();
		stopSelf();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("service", "onStartCommand");
		if(intent != null){
			String downloadUrl = intent.getStringExtra("downloadUrl");
			String fileName = intent.getStringExtra("fileName");
			FileUtil fileUtil = new FileUtil();
			// A name that resolves outside the SD path is rejected and no download starts; a null
			// name skips this check.
			if (fileName != null && !isInsideDir(fileUtil.getSDPATH(), fileName)) {
				Log.i("service", "invalid fileName");
				return super.onStartCommand(intent, flags, startId);
			}
			realFileName = fileName;
			// The download goes to a fixed temp name first, so a partial file never carries the
			// final name.
			fileName = fileUtil.getSDPATH() + TMP_FILE_NAME;
			downFileThread = new DownloadFileThread(updateHandler, downloadUrl, fileName);
			new Thread(downFileThread).start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				
				Intent intent1 = new Intent();
				intent1.setAction("android.intent.action.DOWNLOAD_RECEIVER");
				intent1.putExtra("isFinishEsen", "install");
				sendBroadcast(intent1);
				
				FileUtil fu = new FileUtil();
				fu.renameFile(fu.getSDPATH(), TMP_FILE_NAME,realFileName);
				File apkFile = new File(fu.getSDPATH() + realFileName);
				Uri uri = Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent); 
				// The installer activity is started before the application exits.
				EsenApplication.getInstance().exit();
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				Intent intent2 = new Intent();
				intent2.setAction("android.intent.action.DOWNLOAD_RECEIVER");
				intent2.putExtra("isFinishEsen", "yes");
				sendBroadcast(intent2);
				stopSelf();
				break;
			default:
				Log.i("service", "default"+msg.what);
				Intent intents = new Intent();
				intents.setAction("android.intent.action.DOWNLOAD_RECEIVER");
				intents.putExtra("isFinishEsen", "no");
				intents.putExtra("progress", msg.what);
				intents.putExtra("size", msg.arg1);
				sendBroadcast(intents);
				break;
			}

		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("service", "onBind");
		return null;
	}

	/**
	 * True only if dirPath plus name canonicalizes to a path below dirPath, so "a/../../x" fails;
	 * an IOException is treated as outside.
	 */
	private static boolean isInsideDir(String dirPath, String name) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath + name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
