/*
 * Downloads APK files on a shared pool of three threads and installs each one as a plugin once it
 * is complete. onStartCommand either records a file name to cancel or queues a DownloadTask. The
 * task streams the HTTP response into a file under AppConst.APP_PATH, broadcasts progress on the
 * DOWNLOAD_RECEIVER action about once a second and keeps Constants.progressMap in step. On success
 * it posts the file path, aid and package name to mHandler, which uninstalls any installed package
 * of that name and installs the new file. The stop and mAppName fields are shared between the main
 * thread and the workers so that downloads can be aborted.
 */
package com.mellavex.esenface.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.application.util.AppConst;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;
import com.esenutil.log.LogItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apkplug.Bundle.installCallback;
import org.osgi.framework.Bundle;

/** 下载应用服务*/
public class DownloadAppService extends Service {
	/** 线程服务 */
	private static ThreadPoolExecutor sExecutorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
	/** 要停止下载的应用文件名 */
	private String mAppName;
	/**
	 * Set when the service is destroyed; running downloads check it on every read and abort, and
	 * mHandler ignores all messages once it is true.
	 */
	private boolean stop;
	/** 等待下载 **/
	private final static int WAIT_DOWNLOAD = -2;
	/**
	 * DOWNLOAD_SUCCESS and DOWNLOAD_FAIL are used both as publishProgress codes and as mHandler
	 * message codes; DOWNLOAD_ING marks a transfer still in progress.
	 */
	private final static int DOWNLOAD_SUCCESS = 1;
	private final static int DOWNLOAD_ING = 0;
	private final static int DOWNLOAD_FAIL = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		stop = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop = true;
		// Drops any pending wait broadcast so it is not sent after the service is gone.
		mHandler.removeMessages(WAIT_DOWNLOAD);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			String appFileName = intent.getStringExtra("appFileName");
			String downloadUrl = intent.getStringExtra("downloadUrl");
			String packageName = intent.getStringExtra("packageName");
			String aid = intent.getStringExtra("aid");
			String downUpdateFlag = intent.getStringExtra("flag");
			// This local flag marks a cancel request from the caller; it is separate from the
			// service-wide stop field.
			boolean stop = intent.getBooleanExtra("stop", false);
			if (!TextUtils.isEmpty(appFileName) ){
				if(stop){
					// Cancellation is matched by file name inside the read loop, so it takes
					// effect at the next chunk read by a task with this mLocalName.
					mAppName = appFileName;
				}else{
					// With all three pool threads busy, the new task will wait in the queue, so
					// listeners get a WAIT_DOWNLOAD broadcast with progress 0; the task is still
					// submitted below either way.
					if (sExecutorService.getActiveCount() == 3) {
						Intent intent2 = new Intent("android.intent.action.DOWNLOAD_RECEIVER");
						intent2.putExtra("appFileName", appFileName);
						intent2.putExtra("state", "");
						intent2.putExtra("speed", "");
						intent2.putExtra("progress", 0);
						intent2.putExtra("flag", WAIT_DOWNLOAD);
						mHandler.sendMessage(mHandler.obtainMessage(WAIT_DOWNLOAD, intent2));
					}
					DownloadTask downloadTask = new DownloadTask(appFileName, downloadUrl, aid,downUpdateFlag);
					downloadTask.mPackageName = packageName;
					execute(downloadTask);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void execute(Runnable runnable) {
		sExecutorService.execute(runnable);
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that created the service and the
	 * install calls and broadcasts happen there rather than on pool threads.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			int what = msg.what;
			if(stop==false){
				if (what == WAIT_DOWNLOAD) {
					if (msg.obj != null && msg.obj instanceof Intent) {
						Intent intent = (Intent) msg.obj;
						sendBroadcast(intent);
					}
				}
				else if (what == DOWNLOAD_SUCCESS) {
					try {
						// List order is path, aid, package name, as built in publishProgress for
						// DOWNLOAD_SUCCESS.
						List<String> msgObj = (List<String>)msg.obj;
						String pkgName = msgObj.get(2);
						// An installed package with the same name is uninstalled before the new
						// file is installed.
						if (!Util.isNullOrEmpty(pkgName) && AppUtil.isAvilible(EsenApplication.getContext(), pkgName)) {
							AppUtil.uninstallApkFile(pkgName,EsenApplication.getContext());
						}
						AppUtil.installApkFile(msgObj.get(0),EsenApplication.getContext(),new detailInstallCallback(msgObj.get(1)));
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
					}
				}
			}
		}
	};
	
	/**
	 * Turns the plugin install result into an app_detail_inatall_finash.inf broadcast that carries
	 * isFinish and this aid; any other result code is only logged.
	 */
	private class detailInstallCallback implements installCallback{
		
		private String aid;
		public detailInstallCallback(String aid){
			this.aid = aid;
		}
		@Override
		public void callback(int arg0, Bundle arg1) {
			if(arg0 != 7 && arg0 != 5){//安装失败
				Log.d("插件安装失败", "插件安装失败 ：");
			}else{//成功
				Intent intent = new Intent();
				intent.setAction("app_detail_inatall_finash.inf");
				android.os.Bundle bundle = new android.os.Bundle();
				bundle.putBoolean("isFinish", true);
				bundle.putString("aid", aid);
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}
		}
		
	}

	/**
	 * Returns a file under AppConst.APP_PATH, creating the directory if needed and deleting any
	 * existing file so the download starts empty. The canonical-path check rejects names that
	 * resolve outside the directory, e.g. "../x.apk", with IllegalArgumentException, which
	 * downloadFile's catch reports as a failed download.
	 */
	public File getFileByPathAndName(String mLocalName) {
		File expandDirFile = new File(AppConst.APP_PATH);
		if(!expandDirFile.exists()){
			expandDirFile.mkdirs();
		}
		File localFile = new File(AppConst.APP_PATH,mLocalName);
		try {
			String basePath = expandDirFile.getCanonicalPath();
			String targetPath = localFile.getCanonicalPath();
			if (!targetPath.startsWith(basePath + File.separator)) {
				throw new IllegalArgumentException("Invalid file name: " + mLocalName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file name: " + mLocalName, e);
		}
		if(localFile.exists()){
			localFile.delete();
		}
		return localFile;
	}

	/**
	 * 下载日志类型的插入操作
	 * @param downUpdateFlag
	 * @param aid
	 * @param flag
	 */
	public void setLogForUpdateOrInstall(String downUpdateFlag, String aid,int flag) {
		// Any flag other than "update", including null, is logged as a download; the log item is
		// looked up by prefix plus aid and is only changed and written to the table when it
		// exists.
		if("update".equals(downUpdateFlag)){
			//获取用户的操作类型
			LogItem logItem = LogUtil.LogMap.get(LogUtil.ES_APPLICATION_UP + aid);
			if(logItem!=null){
				//设置日志的具体来源
				if(flag == DOWNLOAD_SUCCESS)
					logItem.setOpDetail("更新应用成功");
				else
					logItem.setOpDetail("更新应用失败");
			//插入数据库
			LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_UP + aid);
			}
		}else{
			LogItem logItem = LogUtil.LogMap.get(LogUtil.ES_APPLICATION_DOWN + aid);
			if(logItem!=null){
				//设置日志的具体来源
				if(flag == DOWNLOAD_SUCCESS)
					logItem.setOpDetail("下载应用成功");
				else
					logItem.setOpDetail("下载应用失败");
				//插入数据库
				LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_DOWN + aid);
			}
		}
	}

	/**
	 * One download job; its fields hold the state of a single run, which publishProgress reads
	 * when it builds broadcasts.
	 */
	private class DownloadTask implements Runnable {
		private double mTotalSize;
		private int mProgress;
		private String mLocalName = "tmp.apk";
		private String mDownloadUrl;
		private String aid;
		private String downUpdateFlag;
		/** 安装前需要卸载的应用包名 **/
		private String mPackageName;
		public DownloadTask(String appFileName, String downloadUrl,String aid,String downUpdateFlag){
			this.aid = aid;
			this.mLocalName = appFileName;
			this.mDownloadUrl = downloadUrl;
			this.downUpdateFlag = downUpdateFlag;
		}

		protected void onPreExecute(int what) {
			mTotalSize = 0;
			mProgress = 0;
			publishProgress(what);
		}

		protected void onPostExecute(int what) {
			publishProgress(what);
		}

		/**
		 * Clamps progress to 0..100, then sends the progress for DOWNLOAD_ING. For success it
		 * sends 100 as finished, stores 100 in progressMap, writes the log and hands the file to
		 * mHandler for install. For failure it sends 0 as not connected and removes the aid from
		 * progressMap.
		 */
		private void publishProgress(int what) {

			if (mProgress > 100) {
				mProgress = 100;
			}

			if (mProgress < 0) {
				mProgress = 0;
			}
			if (what == DOWNLOAD_ING) {
				sendDownloadBroadcast(mProgress,false,true);
			} else if (what == DOWNLOAD_SUCCESS) {
				sendDownloadBroadcast(100,true,true);
				Constants.progressMap.put(aid, 100);
				String path = AppConst.APP_PATH + mLocalName;
				setLogForUpdateOrInstall(downUpdateFlag,aid,DOWNLOAD_SUCCESS);
				List<String> stringList = new ArrayList<String>();
				stringList.add(path);
				stringList.add(aid);
				stringList.add(mPackageName);
				mHandler.sendMessage(mHandler.obtainMessage(what, stringList));
			} else if (what == DOWNLOAD_FAIL) {
				sendDownloadBroadcast(0,false,false);
				Constants.progressMap.remove(aid);
				setLogForUpdateOrInstall(downUpdateFlag,aid,DOWNLOAD_FAIL);
			}
		}

		public void sendDownloadBroadcast(int pro,boolean isFinish,boolean isConnect) {
				Intent intents = new Intent();
				intents.setAction("android.intent.action.DOWNLOAD_RECEIVER");
				intents.putExtra("appFileName", mLocalName);
				intents.putExtra("progress", pro);
				intents.putExtra("isFinish", isFinish);
				intents.putExtra("isConnect", isConnect);
				DownloadAppService.this.sendBroadcast(intents);
			
		}

		/**
		 * Order matters: progress is reset and broadcast as 0, the file is downloaded, then the
		 * final state is reported once.
		 */
		public void execute() {
			onPreExecute(DOWNLOAD_ING);
			boolean success = downloadFile(DOWNLOAD_ING);
			int msg = success ? DOWNLOAD_SUCCESS : DOWNLOAD_FAIL;
			onPostExecute(msg);
		}

		/**
		 * Returns true only when HTTP 200 was received and the body was read to the end; a cancel,
		 * any other response code or an exception gives false.
		 */
		private boolean downloadFile(int what) {
			InputStream inputStream = null;
			RandomAccessFile raf = null;
			try {
				File saveFile = getFileByPathAndName(mLocalName);
				raf = new RandomAccessFile(saveFile, "rw");
				URL url = new URL(mDownloadUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(50000);
				connection.setConnectTimeout(50000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Charset", "utf-8");
				
				int responseCode = connection.getResponseCode();
				// Only 200 counts as success; any other code sets Constants.isDownAppConnect to
				// false.
				if (responseCode == 200) {
					Constants.isDownAppConnect =true;//下载可以连接上
					inputStream = connection.getInputStream();
					mTotalSize = connection.getContentLength();
					long currentTime = 0;
					int read = 0;
					long tmpReadBytes = 0; 
					byte[] buffer = new byte[1024];
					while ((read = inputStream.read(buffer)) > 0) {
						// 收到停止请求或服务已销毁时中止下载
						if(mLocalName.equals(mAppName) || stop){
							inputStream.close();
							inputStream = null;
							mAppName = null;
							return false;
						}
						raf.write(buffer, 0, read);
						long time = System.currentTimeMillis();
						tmpReadBytes += read;
						// Percentage of Content-Length, e.g. 512000 of 2048000 bytes read gives
						// 25.
						mProgress = (int) (tmpReadBytes * 100 / mTotalSize);
						// currentTime starts at 0, so the first chunk always publishes; after that
						// at most one update is sent per second.
						if (time - currentTime >= 1000) {
							currentTime = time;
							Constants.progressMap.put(aid, mProgress);
							publishProgress(what);
						}
					}
					return true;
				}else{//没有连上
					Constants.isDownAppConnect =false;
					Constants.progressMap.remove(aid);
					publishProgress(DOWNLOAD_FAIL);
				}
			} catch (Exception e) {//连不上
				Constants.isDownAppConnect =false;
				Constants.progressMap.remove(aid);
				publishProgress(DOWNLOAD_FAIL);
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}finally {
				// Both streams are closed on every path, including the early return on cancel.
				try {
					if (raf != null) {
						raf.close();
						raf = null;
					}
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
				}
			}
			return false;
		}

		@Override
		public void run() {
			execute();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
