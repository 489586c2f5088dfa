/*
 * Loads an app's detail record from the store server and downloads each of its pictures into a
 * per-package folder on external storage. Progress is reported through the Handler given to the
 * constructor. The Runnable from getAppDetailRunnable requests the detail and posts PIC_ADD_VIEW
 * with the semicolon-separated picture names. It then starts one thread per name. Each thread
 * reuses an existing file or downloads it, writes it through getFile, and posts PIC_DOWN_FINISH
 * with its path. The static isDownloadingApk separately looks up shared download progress.
 */
package com.mellavex.esenface.application.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailHelper {
	private Context context;
	private Handler handler;
	/**
	 * appObj supplies the name, aid, project and package name used in every request and folder
	 * path.
	 */
	private AppEntity appObj;

	public AppDetailHelper(Context context, Handler handler, AppEntity appObj) {
		this.context = context;
		this.handler = handler;
		this.appObj = appObj;
	}

	/**
	 * 获取应用详情
	 */
	public Runnable getAppDetailRunnable(final String device) {
		Runnable appDetailRunnable = new Runnable() {
			@Override
			public void run() {
				// A null response skips all work and sends no message; a JSON parse failure is
				// only logged.
				String appData = getAppDetail(device);
				try {
					if (appData != null) {
						JSONObject jsonObj = new JSONObject(appData);
						// optString yields "" when "picname" is missing, and "".split(";") gives
						// one empty name. For example, "a.png;b.png" starts two downloads.
						String picName = jsonObj.optString("picname")
								.toString();
						String[] picNames = picName.split(";");
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("picName", picName);
						// This is sent from this thread before any picture thread starts, so the
						// handler receives the full name list ahead of any PIC_DOWN_FINISH for
						// those names.
						msg.what = AppConst.PIC_ADD_VIEW;
						msg.setData(data);
						handler.sendMessage(msg);
						for (int j = 0; j < picNames.length; j++) {
							listAppPic(appObj.getProject(), picNames[j],
									device);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				    LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
				}

			}
		};
		return appDetailRunnable;
	}

	/**
	 * Returns whatever Util.getStringFromURL gives; the runnable treats null as "no detail".
	 */
	protected String getAppDetail(String device) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getappdetail"));
		params.add(new BasicNameValuePair("org", "esen"));
		params.add(new BasicNameValuePair("plt", AppConst.PLATFORM));
		params.add(new BasicNameValuePair("device", device));
		params.add(new BasicNameValuePair("pro", appObj.getName()));
		params.add(new BasicNameValuePair("aid", appObj.getAid()));
		return Util.getStringFromURL("http://store.example/mobapp/mobproduct.do", params);

	}

	/**
	 * Each picture runs on its own thread. Exceptions are logged and swallowed, so a failed
	 * picture produces no handler message.
	 */
	private void listAppPic(final String project,final String filename,final String device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getAppPic(project, filename,device);
				} catch (Exception e) {
					e.printStackTrace();
				    LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
				}
			}
		}).start();
	}

	public void getAppPic(String project, String filename,String device) throws IOException {
		URLEncoder.encode(project, "utf-8");
		// The encoded name is used for the request, the local file name, and the "fileName" sent
		// to the handler. For example, "a b.png" becomes "a+b.png" everywhere.
		filename = URLEncoder.encode(filename, "utf-8");
		String rurl=AppConst.getRequestUrlFirstHalf(device)+"&filename="+filename+
				"&aid="+appObj.getAid();
		File picFile = getPicFile(filename);
		// An existing file counts as already downloaded, and no network request is made.
		if (picFile.exists()) {
			sendPicDownloadFinishMsgToHander(picFile.getPath(), filename);
		} else {
			URL url = new URL(rurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(50000);
			conn.setConnectTimeout(50000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			// Any status other than 200 ends silently with no message.
			if (conn.getResponseCode() == 200) {
				InputStream inputStream = conn.getInputStream();
				// The whole body is buffered in memory before being written to disk.
				ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					arrayOutputStream.write(buffer, 0, len);
				}
				byte[] data = arrayOutputStream.toByteArray();
				getFile(data, filename, appObj.getAid());
			}
		}

	}

	/**
	 * Side effect: creates the <SD path>app/<packageName> folder if it is missing, then returns
	 * the file inside it without creating the file.
	 */
	public File getPicFile(String filename) {
		FileUtil fu = new FileUtil();
		String filePath = fu.getSDPATH() + AppConst.ROOTDIR + File.separator
				+ appObj.getPackageName();
		File destDir = new File(filePath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File file = new File(filePath + File.separator + filename);
		return file;
	}

	public void getFile(byte[] bfile, String filename, String aid) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File file = null;
		try {
			file = getPicFile(filename);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			// Closing bos flushes its buffer into fos; fos is closed afterwards as well.
			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
		    LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					LogUtil.addExceptionLog(e1.getMessage(),Util.getStackTrace(e1));
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				    LogUtil.addExceptionLog(e1.getMessage(),Util.getStackTrace(e1));
				}
			}
		}
		// This runs after the finally block, so the finish message is sent even when the write
		// threw.
		sendPicDownloadFinishMsgToHander(file.getPath(), filename);
	}

	private void sendPicDownloadFinishMsgToHander(String path, String filename) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("returnData", path);
		data.putString("fileName", filename);
		msg.what = AppConst.PIC_DOWN_FINISH;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Returns the progress stored under appName in Constants.progressMap, or STATUS_NOT_DOWMLOAD
	 * (-1) when the map is empty or has no such key. Mismatched entries set -1, but a match breaks
	 * out with its own value. For example, with {a:40, b:70}, "b" gives 70 and "c" gives -1.
	 */
	public static int isDownloadingApk(String appName) {
		int progress = 0;
		if (!Constants.progressMap.isEmpty()) {
			Iterator<Map.Entry<String, Integer>> iterator = Constants.progressMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Integer> entry = iterator.next();
				Object key = entry.getKey();
				if (key.equals(appName)) {
					progress = entry.getValue();
					break;
				} else {
					progress = AppConst.STATUS_NOT_DOWMLOAD;
				}
			}
		} else {
			progress = AppConst.STATUS_NOT_DOWMLOAD;
		}
		return progress;
	}

}
