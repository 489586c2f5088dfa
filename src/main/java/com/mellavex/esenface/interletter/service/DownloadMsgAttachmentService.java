/*
 * Downloads one message attachment per start intent on a static pool of three threads and reports
 * progress by broadcasts with action ACTION_DOWNLOAD_ATTACH. onStartCommand reads the ChatInfo
 * extra and queues a DownloadTask, whose execute sends a starting broadcast, runs downloadFile,
 * then sends a closing broadcast. downloadFile writes the file into a per-sender folder under
 * "msgfiles", records throttled progress in Constants.msgProgressMap, and on success marks the
 * attachment downloaded through InterMessageDao and sets Constants.hasDownload. The progress map
 * and the broadcasts are the only state shared with the rest of the app.
 */
package com.mellavex.esenface.interletter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadMsgAttachmentService extends Service{
	public static final String ACTION_DOWNLOAD_ATTACH="android.intent.action.DOWNLOAD_MSG_ATTACHMENT_SERVICE";
	public static final int DOWNLOAD_FINISH = 0;
	/**
	 * Static, so every instance of the service shares the same three worker threads.
	 */
	private static ThreadPoolExecutor sExecutorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
	public static final String msgFilePath = "msgfiles";
	public static final String msgImgPath = "msgimgs";
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result;
		if (intent == null) {
			result =  super.onStartCommand(null, flags, startId);
		} else if(sExecutorService.getActiveCount() == 3){
			//提示下载队列已满，请稍后尝试
			Intent msgIntent = new Intent(ACTION_DOWNLOAD_ATTACH);
			// This intent is posted with what DOWNLOAD_FINISH, whose handler case is empty, so no
			// broadcast follows from it.
			msgIntent.putExtra("progress", DOWNLOAD_FINISH);
			msgIntent.putExtra("flag", -2);
			mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_FINISH,msgIntent));
			result = super.onStartCommand(intent, flags, startId);
		} else {

			ChatInfo chatInfo = (ChatInfo) intent.getSerializableExtra("chatInfoAttach");
			String fileFlag = intent.getStringExtra("fileflag");
			// Without a "chatInfoAttach" extra nothing is queued.
			if(chatInfo != null){
				DownloadTask downloadTask = new DownloadTask(chatInfo, fileFlag);
				execute(downloadTask);
			}

			result = super.onStartCommand(intent, flags, startId);
		}
		return result;
	}

	/**
	 * Only what 2 with an Intent in obj leads to a broadcast; other messages pass through.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FINISH:

				break;
			case 2:  //下载完成
				if(msg.obj != null && msg.obj instanceof Intent){
					Intent intent = (Intent) msg.obj;
					sendBroadcast(intent);
				}
				break;
			}

			super.handleMessage(msg);
		}	
	};

	private void execute(Runnable r) {
		sExecutorService.execute(r);
	}

	private class DownloadTask implements Runnable{
		private ChatInfo chatInfo;
		private String fileFlag;
		/**
		 * A double, so the percentage in downloadFile is computed in floating point.
		 */
		private double mTotalSize;
		private int mProgress;


		public DownloadTask(ChatInfo chatInfo, String fileFlag) {
			super();
			this.chatInfo = chatInfo;
			this.fileFlag = fileFlag;
		}

		protected void onPreExecute(int downloadType) {
			mTotalSize = 0;
			mProgress = 0;
			publishProgress(downloadType);
		}

		protected void onPostExecute(int downloadType) {
			publishProgress(downloadType);
		}

		/*
		 * 进度条刷新方法
		 */
		private void publishProgress(int downloadType) {
			// Clamping covers odd lengths: an unknown length of -1 gives a negative percentage,
			// stored as 0, and a length of 0 divides to infinity, which casts to the largest int
			// and is stored as 100.
			if (mProgress > 100)
				mProgress = 100;
			if (mProgress < 0)
				mProgress = 0;
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_ATTACH); 
			intent.putExtra("progress", mProgress);
			intent.putExtra("isFinish", false);
			sendBroadcast(intent);
			//下载结束刷新消息
			if(downloadType == 2){

				// Only type 2, success, sends this finish broadcast with the attachment id and
				// stores 100 in the progress map; a failure (-1) sends only the plain progress
				// broadcast above.
				Intent msgIntent = new Intent();
				msgIntent.setAction(ACTION_DOWNLOAD_ATTACH); 
				msgIntent.putExtra("progress", 100);
				Constants.msgProgressMap.put(chatInfo.getId(), 100); 
				msgIntent.putExtra("isFinish", true);
				msgIntent.putExtra("attachmentId", chatInfo.getId());
				sendBroadcast(msgIntent);
				// obj here is the Integer 0, not an Intent, so the handler's what 2 case sends
				// nothing for it.
				mHandler.sendMessage(mHandler.obtainMessage(2,DOWNLOAD_FINISH));
			}
		}

		/*
		 * 下载文件方法
		 */
		public void execute(){
			// Type codes: 0 starting, 1 downloading, 2 finished, -1 failed; publishProgress treats
			// only 2 specially.
			int downloadType = 0;
			onPreExecute(downloadType);
			downloadType = 1;
			boolean result = downloadFile(downloadType);
			if(result){
				downloadType = 2;
			}else{
				downloadType = -1;
			}
			onPostExecute(downloadType);
		}
		private boolean downloadFile(int downloadType) {
			String fileName = chatInfo.getContent();
			String attachmentId = chatInfo.getId();
			String urlstr = Constants.serverUrl + "esmain/mobileplatform.do"+"?act=downloadattach&attachmentId=" + chatInfo.getId();
			RandomAccessFile output = null;
			InputStream is = null;
			try {
				FileUtil fileUtil = new FileUtil();
				File baseDir = new File(fileUtil.getSDPATH() + msgFilePath);
				String filePath = fileUtil.getSDPATH() + msgFilePath + 
						File.separator + chatInfo.getSenderId();
				File file = new File(filePath);
				File outFile = new File(filePath + File.separator + fileName);
				// The file name comes from the message content, so the canonical path must stay
				// under the msgfiles folder; a name such as "../x" resolves outside it, and the
				// thrown IOException ends in the catch below with false.
				if (!isInsideFolder(baseDir, outFile)) {
					throw new IOException("Invalid attachment path: " + fileName);
				}
				if (!file.exists()){
					file.mkdirs();
				}
				// The old file is removed so the "rw" RandomAccessFile starts empty rather than
				// overwriting only the head of a longer earlier file.
				if (outFile.exists()) {
					outFile.delete();
				}
				output = new RandomAccessFile(outFile,"rw");
				//创建连接
				HttpURLConnection httpConnection = (HttpURLConnection) new URL(
						urlstr).openConnection();
				// Only a connect timeout is set; reads can wait without limit.
				httpConnection.setConnectTimeout(5000);
				httpConnection.setRequestMethod("GET");
				httpConnection.setRequestProperty("Cookie", "JSESSIONID=" + Constants.sessionId);
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = httpConnection.getInputStream();
					mTotalSize = httpConnection.getContentLength();
					byte[] bt = new byte[1024];
					int bufferLength = 0;
					long lastTimeTemp = 0;
					long currentTime = 0;
					long progressCount = 0;
					// 写数据
					while ((bufferLength = is.read(bt)) > 0) {
						output.write(bt, 0, bufferLength);
						currentTime = System.currentTimeMillis();
						progressCount += bufferLength;
						// For example 51200 of 102400 bytes gives 100 * 51200 / 102400 = 50.
						mProgress = (int) (100 * progressCount / mTotalSize);
						// Map updates and broadcasts are limited to once per 500 ms; lastTimeTemp
						// starts at 0, so the first chunk always publishes.
						if ((currentTime - lastTimeTemp) >= 500) {
							Constants.msgProgressMap.put(attachmentId, mProgress); 
							publishProgress(downloadType);
							lastTimeTemp = currentTime;// 重置初始时间
						}
					}
				} else {
					// Any other status is a failure: the empty file made above is removed.
					output.close();
					outFile.delete();
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				return false;
			} finally {
				try {
					// 关闭资源
					if (output != null) {
						output.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
			}
			
			// This runs only after a 200 reply was written out without an exception.
			InterMessageDao messageDao = new InterMessageDao(); 
			messageDao.updateAttachIsDownloadById(attachmentId);
			Constants.hasDownload = true; 
			return true;
		}

		private boolean isInsideFolder(File base, File target) throws IOException {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "msgfiles2" from passing the prefix
			// test against "msgfiles".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getCanonicalPath().startsWith(basePath);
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
