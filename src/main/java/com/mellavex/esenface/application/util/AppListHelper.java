/*
 * Fetches the catalogue of applications for a device from a fixed server endpoint, reconciles it
 * with the local rows held by AppDao, and downloads each application's icon into per-package
 * folders. The runnable from getListAppRunnable is the entry point: it posts a form request, turns
 * each JSON entry into an AppEntity, sets that entry's install status, starts one icon thread per
 * entry, and finally deletes local rows the server no longer lists. Results reach the caller only
 * as empty messages on the shared handler, so that handler must be set through the three-argument
 * constructor before the runnable or any icon download runs. Static helpers build APK download
 * URLs, file names and log entries for the download service.
 */
package com.mellavex.esenface.application.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.service.DownloadAppService;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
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
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListHelper {
	private Context context;
	private List<Map<String, Object>> applicationList;
	/**
	 * Aids seen in the current server response, filled by manageData and read by
	 * synchronizeLocalAndServerData to decide which local rows survive.
	 */
	private List<String> serverAids = new ArrayList<String>();
	/**
	 * Receives what codes 2, 3 and 5 report. Only the three-argument constructor sets it, and both
	 * the runnable and getFile dereference it.
	 */
	private Handler handler;

	public AppListHelper(){}
	
	public AppListHelper(Context context) {
		this.context = context;
	}
	
	public AppListHelper(Context context, List<Map<String, Object>> applicationList, Handler handler) {
		this.context = context;
		this.applicationList = applicationList;
		this.handler = handler;
	}
	
	/**
	 * The runnable does blocking network and database work, so it must run off the main thread. It
	 * reports back only through the handler: 3 when no body was returned, 5 for an empty array,
	 * and 2 otherwise.
	 */
	public Runnable getListAppRunnable(final String device) {
		Runnable listAppRunnable = new Runnable() {
			@Override
			public void run() {
				String listData = getListData(device);
				// Set before the result is inspected, so it becomes true whether the request
				// succeeded or not.
				Constants.isDownAppConnect = true;
				if(listData == null) {// 连接出错
					handler.sendEmptyMessage(3);
				} else {
					try {
						JSONArray jsonArray = new JSONArray(listData);
						if(jsonArray.length() == 0) {// 获取的应用数目为0
							handler.sendEmptyMessage(5);
							return;
						}
						// The timestamp is stored once a non-empty list arrives, before any row is
						// written. A later JSON failure still leaves it updated.
						saveAppLastGetTime();
						// Clearing is required because the field outlives one run. Aids left over
						// from an earlier response would otherwise keep stale local rows from
						// being deleted.
						serverAids.clear();
						AppDao adao = new AppDao();
						// Local ids are read once, before the loop adds rows. Apps inserted during
						// this run therefore take the insert path in manageData, not the update
						// path.
						List<String> appIds = adao.getAids();
						for(int i = 0;i < jsonArray.length();i++) {
							JSONObject appObj = jsonArray.getJSONObject(i);
							if(appObj != null) {
								AppEntity appEntity = jsonData2AppEntity(appObj);
								manageData(appIds, appEntity, adao);
								// 创建应用图标
								listAppIcon(appEntity.getPackageName(), appEntity.getAid(), appEntity.getIconName(), device);
							}
						}
						// Runs only after every entry has been recorded in serverAids. A
						// JSONException partway through skips this deletion step.
						synchronizeLocalAndServerData(appIds);// 同步本地和服务器数据
						
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
					}
					// Also sent when parsing threw, so code 2 alone does not prove the list was
					// fully processed.
					handler.sendEmptyMessage(2);
				}
			}
		};
		return listAppRunnable;
	}

	/**
	 * Starts one unmanaged thread per application and returns at once. The icon name it returns
	 * does not wait for the download.
	 */
	private String listAppIcon(final String packageName, final String aid, final String iconname, final String device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getAppIcon(packageName, aid, iconname, device);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
				}
			}

		}).start();
		return iconname;
	}
	
	public void getAppIcon(String packageName, String aid, String iconname, String device) throws IOException {
		// The encoded name is used both in the query string and as the saved file name. An icon
		// named "a b.png" is therefore stored as "a+b.png".
		String encodedName = URLEncoder.encode(iconname, "utf-8");
		String requestUrl = new StringBuilder(String.valueOf(AppConst.getRequestUrlFirstHalf(device)))
								.append("&filename=")
								.append(encodedName)
								.append("&aid=")
								.append(aid).toString();
		URL url = new URL(requestUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(50000);
		conn.setConnectTimeout(50000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "utf-8");
		// Any other status, such as 404, ends the method silently. No file is written and no
		// handler message is sent.
		if (conn.getResponseCode() == 200) {
			InputStream inputStream = conn.getInputStream();
			// The whole icon is buffered in memory before anything touches the disk.
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				arrayOutputStream.write(buffer, 0, len);
			}
			byte[] data = arrayOutputStream.toByteArray();
			getFile(data, encodedName, packageName);
		}
		
	}
	
	/**
	 * Writes the bytes to <SD path>app/<packageName>/<fileName>, creating the package folder if
	 * needed. Every failure is logged rather than thrown.
	 */
	public void getFile(byte[] data, String fileName, String packageName) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		
		FileUtil fileUtil = new FileUtil();
		String appPath = new StringBuilder(String.valueOf(fileUtil.getSDPATH()))
								.append("app").toString();
		String filePath = new StringBuilder(appPath).append(File.separator)
								.append(packageName).toString();
		try {
			File dir = new File(filePath);
			// The package name comes from the server. The canonical-path check stops values such
			// as "../x" from placing the folder outside the app directory.
			if (!isWithin(new File(appPath), dir)) {
				throw new IOException("Invalid package name: " + packageName);
			}
			// 如果文件目录不存在
			if (!dir.exists()) {
				 // 创建文件目录
				dir.mkdirs();
			}
			// 包名 + 文件名 即为应用图标资源名字
			File file = new File(new StringBuilder(filePath)
										.append(File.separator)
										.append(fileName).toString());
			// The same check applied to the file name, so it cannot climb out of the package
			// folder.
			if (!isWithin(dir, file)) {
				throw new IOException("Invalid file name: " + fileName);
			}

			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(data);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
				}
			}
			if (fos != null) {
				  try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
				}
			}	
		}
		// Sent after every icon attempt, including failed ones, so the handler gets one code 2 per
		// downloaded icon on top of the list's own.
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * Both paths are canonicalised first, which resolves ".." and links. The appended separator
	 * keeps "/sd/app" from matching a sibling such as "/sd/appx".
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Missing keys become "" through optString, and a missing or non-numeric "filesize" becomes
	 * NaN. A malformed entry is therefore never rejected here.
	 */
	protected AppEntity jsonData2AppEntity(JSONObject appObj) {
		String aid = appObj.optString("aid");
		String changTime = appObj.optString("changTime");
		String name = appObj.optString("name");
		String iconname = appObj.optString("iconname");
		String project = appObj.optString("project");
		String version = appObj.optString("version");
		String des = appObj.optString("des");
		double fileSize = appObj.optDouble("filesize");
		String packageName = appObj.optString("packageName");
		String activityName = appObj.optString("activity");
		AppEntity app = new AppEntity(aid, name, version, changTime, iconname, 
								fileSize, project, packageName, activityName, des);
		return app;
	}
	
	/**
	 * 从服务器获取apps数据
	 * 
	 * @param device
	 * @return
	 */
	private String getListData(String device) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getappslist"));
		params.add(new BasicNameValuePair("org", "esen"));
		params.add(new BasicNameValuePair("plt", "android"));
		params.add(new BasicNameValuePair("device", device));
		// Returns null on failure through getStringFromURL, which the runnable treats as code 3.
		return getStringFromURL("http://home.vendor.example/mobapp/mobproduct.do", params);
	}

	/**
	 * Both connect and read timeouts are 20 seconds. The result is null for any non-200 status or
	 * any exception, so callers must check for null.
	 */
	public String getStringFromURL(String url, List<NameValuePair> params) {
		HttpPost httpPost = new HttpPost(url);
		String result = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);// 连接超时设置为20秒
		HttpConnectionParams.setSoTimeout(httpParams, 20000);// 延时时间设置为20秒
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
		}
		return result;
	}
	
	
	/**
	 * Sets status "2" when compareVersion ranks the server version above the installed one, "1"
	 * when the package is installed otherwise, and "0" when it is not installed. Known aids are
	 * updated in place, and unknown ones are inserted.
	 */
	protected void manageData(List<String> appIds, AppEntity appEntity, AppDao adao) {
		String aid = appEntity.getAid();
		String oldVersion = AppUtil.getPluginVersion(appEntity.getPackageName());
		
		// Recorded before any branching, so every listed aid is protected from deletion even if
		// its database write fails.
		serverAids.add(aid);
		if(appIds != null) {
			// For a known aid, the status changes only when a newer version exists. updateAppByAid
			// then rewrites the row from the fresh entity either way.
			if(appIds.contains(aid)) {
				if(CheckUpdateHelper.compareVersion(
						appEntity.getVersion(), oldVersion) == 1) {
					adao.updateStatusByAid(aid, "2");
				}
				adao.updateAppByAid(appEntity, aid);
			} else {
				if(AppUtil.isAvilible(context, appEntity.getPackageName())) {
					if(CheckUpdateHelper.compareVersion(
							appEntity.getVersion(), oldVersion) == 1) {
						appEntity.setStatus("2");
						adao.addApp(appEntity);
					} else {
						appEntity.setStatus("1");
						adao.addApp(appEntity);
					}
				} else {
					appEntity.setStatus("0");
					adao.addApp(appEntity);
				}
			}
		} else {
			if(AppUtil.isAvilible(context, appEntity.getPackageName())) {
				if(CheckUpdateHelper.compareVersion(
						appEntity.getVersion(), oldVersion) == 1) {
					appEntity.setStatus("2");
					adao.addApp(appEntity);
				} else {
					appEntity.setStatus("1");
					adao.addApp(appEntity);
				}
			} else {
				appEntity.setStatus("0");
				adao.addApp(appEntity);
			}
		}
	}
	
	/**
	 * 同步本地和服务器数据
	 * 
	 * @param appIds
	 */
	private void synchronizeLocalAndServerData(List<String> appIds) {
		if(appIds != null) {
			AppDao adao = new AppDao();
			for(int j = 0;j < appIds.size();j++) {
				// List lookup inside a loop: cost grows with local rows times server rows.
				if(!serverAids.contains(appIds.get(j))) {
					adao.deleteAppByAid(appIds.get(j));
				}
			}
		}
	}

	public void saveAppLastGetTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key is prefixed with the current serverId, so each server keeps its own fetch time,
		// stored as epoch milliseconds in text form.
		editor.putString(Constants.serverId+"applicationlasttime", String.valueOf(System.currentTimeMillis()));
		// commit writes synchronously, which is acceptable because the runnable is off the main
		// thread.
		editor.commit();
	}
	
	/**
	 * 判断下载进度是否结束
	 * 
	 */
	public boolean ableToUpdateData() {
		boolean flag = true;
		// Returns true when no downloads are tracked or when every tracked progress value is at
		// least 100. The first value below 100 returns false.
		if(!Constants.progressMap.isEmpty()) {
			for (Map.Entry<String, Integer> entry : Constants.progressMap.entrySet()) {
				int value = Integer.parseInt(entry.getValue().toString());
				entry.getKey();
				if(value < 100) {
					flag = false;
					break;
				}
			}
		}
		return flag;
	}
	
	/**
	 * Hands the URL, file name, aid, package name and flag to DownloadAppService through a Bundle;
	 * the service reads them under these exact keys.
	 */
	public void bindDownloadAppService(AppEntity appObj, String flag, String appFileName, String device) {
		String downloadUrl = getAppDownloadUrl(appObj, device);
		try {
			Intent downloadIntent = new Intent(context, DownloadAppService.class);
			downloadIntent.setAction("com.mellavex.esenface.application.service.DOWNLOADAPP_SERVICE");
			Bundle appbundle = new Bundle();
			appbundle.putString("downloadUrl", downloadUrl);
			appbundle.putSerializable("appFileName", appFileName);
			appbundle.putString("aid", appObj.getAid());
			appbundle.putString("packageName", appObj.getPackageName());
			appbundle.putString("flag", flag);
			downloadIntent.putExtras(appbundle);
			context.startService(downloadIntent);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));//添加异常日志
		}
	}

	public void registerBroadcast(Activity activity, BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter();  
		filter.addAction(action);  
		activity.registerReceiver(receiver, filter);  
	}
	

	/**
	 * Joins path parts with File.separator, which is "/" on Android. For example, aid "12", device
	 * "phone", package "com.x.foo" and version "1.0" give …/app/esen/12/android/phone/foo_1.0.apk.
	 */
	public static String getAppDownloadUrl(AppEntity appObj, String device) {
		return new StringBuilder("http://home.vendor.example/mobapp")
				.append(File.separator)
				.append("app")
				.append(File.separator)
				.append("esen")
				.append(File.separator)
				.append(appObj.getAid())
				.append(File.separator)
				.append("android")
				.append(File.separator)
				.append(device)
				.append(File.separator)
				.append(getFilePrefix(appObj.getPackageName()))
				.append("_")
				.append(appObj.getVersion())
				.append(".apk").toString();
	}
	
	/**
	 * 依据应用包名，得到应用在服务器上存的APK名字的前缀名
	 * 
	 * @param packageName
	 * @return
	 */
	public static String getFilePrefix(String packageName) {
		// Segments from the third onward are each prepended. For example, "com.x.foo.bar" yields
		// "barfoo", while a name with fewer than three segments, or an empty one, yields "".
		String filePrefix = "";
		if (!Util.isNullOrEmpty(packageName)) {
			String [] str = packageName.split("\\.");
			if(str.length >= 3) {
				for(int i = 0; i < str.length; i++) {
					if(i >= 2) {
						filePrefix = str[i] + filePrefix;
					}
				}
				return filePrefix;
			}
		}
		return filePrefix;
	}
	
	
	/**
	 * 添加Application的日志
	 * 
	 * @param flag
	 * @param aid
	 * @param appName
	 */
	public static void logDownloadOrUpdateApp(String flag, String aid, String appName) {
		// flag must not be null, because equals is called on it. Any value other than "update" is
		// logged as a download.
		if(flag.equals("update")) {
			LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_UP + aid, "更新应用", "", "更新"+appName+"应用", true);
		} else {
			LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_DOWN + aid, "下载应用", "", "下载"+appName+"应用", true);
		}
	}
	
	/**
	 * 得到APK文件名
	 * 
	 * @param appObj
	 * @return
	 */
	public static String getAppFileName(AppEntity appObj) {
		String appName = appObj.getName();
		String version = appObj.getVersion();
		// String.valueOf turns a null name into "null". The result looks like
		// "Name_phone_android_1.0.apk".
		StringBuilder sb = new StringBuilder(String.valueOf(appName));
		String appFileName = sb.append("_")
		.append("phone").append("_").append("android")
		.append("_").append(version)
		.append(".").append("apk").toString();
		return appFileName;
	}
}
