/*
 * Loads one report into an XWalkView page, fetching its JSON from the local store or downloading a
 * zip from the server, and drives the page through JavaScript calls. Downloads run on background
 * threads and post results to a Handler, which updates the page, shows alerts and saves records on
 * the handler's thread. Rendering waits on two flags: dataReadyState is set when report JSON is in
 * rptJsonStr, and pageReadyState is set when index.html has finished loading. Whichever arrives
 * second triggers loadHtmlReadyFunc, which calls deviceReady() on the page. Drill-downs either
 * replace rptJsonStr or fill zcalcnMap, which maps container names to JSON, and their results are
 * cached in subdirectories of rptRealPath so they can be reopened offline.
 */
package com.mellavex.bi;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellavex.file.FileUtil;
import com.mellavex.file.HttpDownloader;
import com.mellavex.log.LogsUtil;
import com.mellavex.report.ReportContents;
import com.mellavex.report.ReportDbOperate;
import com.mellavex.report.ReportUtil;
import com.mellavex.reportlist.ReportItem;
import com.mellavex.util.AppConst;
import com.mellavex.util.ImageUtil;
import com.mellavex.util.LogUtil;
import com.mellavex.util.StrFunc;
import com.mellavex.util.Util;
import com.esenutil.FileType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class ReportPage {
	ReportActivity activity = null;
	private boolean isDrillRpt = false;
	/**
	 * Filled by parseZcalcnRptStr, keyed by container name, with the JSON text for that container
	 * as the value; cleared in onDestroy.
	 */
	private HashMap<String, String> zcalcnMap = new HashMap<String, String>();
	/**
	 * Holds the report JSON that getRptJson returns to the page. loadLocalRptList overwrites it at
	 * construction, so it is null there whenever no local copy exists, and loadRpt uses that null
	 * as its signal to download.
	 */
	private String rptJsonStr = "{}";// 返回的json串
	// Handler消息类型
	private final int REPORT = 0;// 下载报表回调
	private final int HIDE_REFRESH = 1;// 下拉刷新回调
	private final int START_REFRESH = 2;// 开始刷新
	private final int ZCALCN_REPORT = 4;// 热区钻取
	private final int GET_PRE_RPT = 5;// 获取前一张报表
	private final int GET_SUF_RPT = 6;// 获取后一张报表

	/**
	 * A device whose Util.getmem_TOLAL() value is below this is sent to the server with
	 * isnotani=true.
	 */
	private final int MIN_MEMORY = 1800000;

	
	/**
	 * Status codes carried in Message.arg1; any other non-zero value returned by
	 * HttpDownloader.downFile also reaches the handler unchanged and gets the generic failure
	 * alert.
	 */
	private final int RESULT_OK = 0;


	private final int UNZIP_ERROR = -1;// 解压出错
	private final int NO_RESULT_ERROR = -2;// 服务器上找不到报表结果
	private final int NO_RPTFILE_ERROR = -3;// 解析报表文件出错
	private final int UNKOWN_ERROR = -4;// 未知错误
	

	/**
	 * Directory for this report's files: rptDirPath plus the MD5 of the report id, ending in a
	 * separator. It is rebuilt by setRptRealPath whenever rptItem changes.
	 */
	public String rptRealPath;
	private String rptDirPath;
	public String drillRptDir;
	private ReportItem rptItem;
	
	private XWalkView webView;
	private String portalName;// 门户ID
	/**
	 * Set true when report data is ready and false again once deviceReady has run, so each data
	 * load initialises the page once.
	 */
	private boolean dataReadyState = false;
	private boolean pageReadyState = false;
	private boolean needCalcRpt = false;
	/**
	 * True until the first doInitHtmlPage; later initialisations also call refreshPage() to clear
	 * the previous report's containers.
	 */
	private boolean isChangeRpt = true;
	private boolean isLoadBehind;
	private boolean hasParamPanel;
	private int screenShotLoadingTime = 3000;
	
	public ReportPage(ReportActivity rptActivity, 
			ReportItem reportItem, String portal, XWalkView view){
		activity = rptActivity;
		portalName = portal;
		webView = view;
		setRptdataAndLoadPage(reportItem);
	}
	
	/**
	 * Can be called again to switch reports; it rebuilds the storage prefix from AppConst.serverId
	 * and the MD5 of the portal name, so reports from different servers and portals never share a
	 * directory.
	 */
	public void setRptdataAndLoadPage(ReportItem reportItem){
		rptItem = reportItem;
		// 限定报表存储范围，结构：资源ID/门户ID/报表ID
		rptDirPath = AppConst.serverId + File.separator
				+ Util.getMD5Str(portalName) + File.separator;
		loadRpt();
	}
	
	/**
	 * Drops queued handler messages and nulls activity. A download thread still running can post
	 * afterwards, which is why handleMessage returns early when activity is null.
	 */
	public void onDestroy(){
		handler.removeCallbacksAndMessages(null);
		activity = null;
		if(zcalcnMap != null)
			zcalcnMap.clear();
		rptItem = null;
		rptRealPath = null;
		drillRptDir = null;
		rptJsonStr = null;
	}
	
	// 加载报表
	private void loadRpt(){
		boolean needLoadPage = true;
		// Must run before loadLocalRptList, which reads the report file from rptRealPath.
		setRptRealPath();
		loadLocalRptList();// 查找本地报表列表
		// 如果本地没有当前报表数据，需要从服务器下载
		if (rptJsonStr == null) {
			if (Util.isNetworkConnected(activity)) {// 有网络，则直接从服务器上下载
				downloadReport(rptItem.getReportId(), "", "");
			} else {
				Util.hideProcessDlg();
				activity.setNotChangeingRpt();
				if(!isLoadBehind){
					needLoadPage = false;
					Util.showToast(activity, "未能找到对应的报表离线数据！");
					webView.load("file:///android_asset/www/error.html", null);
				}
			}
		}
		
		// The page is still loaded in the download case; dataReadyState and pageReadyState then
		// meet in whichever of the REPORT message or onLoadFinished comes last.
		if(needLoadPage){
			setRptRealPath();
			setupWebview();	
		}
	}
	

	// 解析得到当前报表真实路径地址
	private void setRptRealPath(){
		// The report id is hashed so that any id becomes a single directory name.
		String destDirName = Util.getMD5Str(rptItem.getReportId());
		rptRealPath = rptDirPath + destDirName + File.separator;
	}

	// 获取报表Id
	public String getRptId() {
		return rptItem.getReportId();
	}

	public String getRptRealPath() {
		return rptRealPath;
	}

	// 用于设置本张报表当前处于钻取状态的下钻文件夹名称
	private void setDrillRptDir(String dir) {
		drillRptDir = dir;
	}

	public String getDrillRptDir() {
		return drillRptDir;
	}

	public HashMap<String, String> getZcalcnMap() {
		return zcalcnMap;
	}

	public boolean isDrillRpt() {
		return isDrillRpt;
	}

	// 查找本地报表列表，如果存在与当前报表id匹配的报表历史，则读取渲染页面
	private void loadLocalRptList() {
		// With a null paramHash, queryRptContent looks up the file name stored for the report.
		// getRptStrFromFile then reads it from rptRealPath, and a null result means nothing is
		// cached.
		ReportDbOperate db = new ReportDbOperate(activity, portalName);
		try {
			String rptId = rptItem.getReportId();
			String rptJsonFileName = db.queryRptContent(rptId, null);
			rptJsonStr = ReportUtil.getRptStrFromFile(rptRealPath, rptJsonFileName);
			if(rptJsonStr != null){
				dataReadyState = true;
				// On a first load pageReadyState is still false, so this only records the data;
				// onLoadFinished completes the handshake.
				loadHtmlReadyFunc();
			}				
		} finally {
			db.close();
		}
	}
	
	private void setupWebview(){
		webView.setResourceClient(new MyAndroidWebViewClient(webView));
		// Remote debugging of the web view is turned on only when the app is built debuggable.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
				(activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, true);
		XWalkCookieManager ck = new XWalkCookieManager();
		LogUtil.d("esenbi", "开始"+Util.getCurrentTimeStr());
		// Old cookies are cleared before the current session cookie is set for AppConst.serverUrl,
		// so the page's requests carry only this session.
		ck.removeAllCookie();		
		LogUtil.d("esenbi", "结束"+Util.getCurrentTimeStr());
		ck.setAcceptFileSchemeCookies(true);
		ck.setAcceptCookie(true);
		ck.setCookie(AppConst.serverUrl, AppConst.jsessionId);
		LogUtil.d("esenbi", "开始加载html");
		webView.load("file:///android_asset/www/index.html", null);	
	}

	// 从报表列表获取下载报表
	private void downloadReport(String tmpRptId, String paramsStr,
			String drillconfig) {
		LogUtil.d("esenbi", "开始下载");
		// Runs the network and file work off the handler thread. Every path ends in one REPORT
		// message whose arg1 is the status and whose obj is an error text, a ReportContents to
		// save, or null.
		new Thread() {
			public void run() {
				HttpDownloader downloader = new HttpDownloader();

				// 准备参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "getreport"));
				params.add(new BasicNameValuePair("rptid", tmpRptId));
				int w = Util.px2dip(Util.getDeviceWidth(activity), activity);
				params.add(new BasicNameValuePair("screenwidth", w+""));
				long a = Util.getmem_TOLAL();
				// Sends the text "true" or "false" depending on the memory comparison.
				params.add(new BasicNameValuePair("isnotani", (a < MIN_MEMORY) + ""));// 内存小于给定大小，处理为非ani图

				// 获取离线文件包中的底图ID
				String dituids = ImageUtil.getInstance().getDituIdsFromSD();
				if (dituids != null)
					params.add(new BasicNameValuePair("dituids", dituids));

				String destDirName = Util.getMD5Str(rptItem.getReportId());
				String downLoadFile = destDirName + ".zip";// download
															// zip过程临时用到的压缩包必须填加download
				String destDir = rptDirPath + destDirName + File.separator;// 存放zip文件中的内容

				// 下载文件
				int result = downloader.downFile(AppConst.serverUrl
						+ "bimobile.do", "download", downLoadFile, params);
				String tmpStr = null;
				Object o = null;
				if (result == 0) {// 下载成功
					FileUtil fu = new FileUtil();
					String tmpid = tmpRptId;
					try {
						downLoadFile = "download"+File.separator+downLoadFile;// 找到子目录下缓存的zip文件
						// 如果服务器上找不到对应报表结果,返回压缩包为空，需特殊处理
						if (fu.isEmptyFile(downLoadFile)) {
							result = NO_RESULT_ERROR;
						} else {
							if (!StrFunc.isNull(drillconfig)) {
								JSONObject drillConfig = new JSONObject(
										drillconfig);
								String drillDir = drillConfig.getString("dir");
								// The drill directory comes from caller-supplied JSON, so it is
								// checked with isInDir before anything is extracted under it.
								if (!isInDir(destDir, drillDir))
									throw new IllegalArgumentException("无效的钻取目录");
								result = fu.unzipFile(downLoadFile, destDir
										+ drillDir);
								// Drill results live in the drill subdirectory, so the file to
								// read becomes dir/rptid; for example dir "d1" and id "r1" give
								// "d1/r1".
								tmpid = drillDir + File.separator + tmpRptId;
							} else {
								result = fu.unzipFile(downLoadFile, destDir);
							}

							if (result == 0) {
								if (!StrFunc.isNull(drillconfig)) {
									JSONObject drillConfig = new JSONObject(
											drillconfig);
									String drillDir = drillConfig
											.getString("dir");
									String paramHash = ReportUtil
											.getParamhash(destDir + drillDir
													+ File.separator);
									// Stores the drill result as dir.rpttpl followed by the param
									// hash inside the drill directory, which is the name
									// showLocalZqDrillRpt looks for when the drill path is
									// revisited offline.
									fu.copyFile(
											destDir + drillDir + File.separator,
											destDir + drillDir, tmpRptId
													+ paramHash, drillDir
													+ ".rpttpl" + paramHash);
									setDrillRptDir(drillDir);// 设置钻取文件夹
									isDrillRpt = true;// 标示正在处于钻取状态
									String str = ReportUtil
											.getRptStrFromFile(destDir, tmpid, paramHash);
									result = parseRptStr(str);
									ImageUtil.getInstance().handleMapImage(
											destDir + drillDir + File.separator);
								} else {
									// For a normal report, the param hash and parameter values are
									// packed into a ReportContents so the handler thread can
									// record them in the database. Values passed in by the caller
									// take priority over those read from the unzipped files.
									String paramHash = ReportUtil
											.getParamhash(destDir);
									String paramvalues = paramsStr;
									if (StrFunc.isNull(paramvalues))
										paramvalues = ReportUtil
												.getParamValuesStr(destDir);
									ReportContents rptcs = new ReportContents();
									rptcs.setParamHash((paramHash));
									rptcs.setParams(paramvalues);

									String str = ReportUtil.getRptStrFromFile(
											destDir, tmpid, paramHash);
									result = parseRptStr(str, paramHash);
									isDrillRpt = false;
									ImageUtil.getInstance()
											.handleMapImage(destDir);
									o = rptcs;
								}
							}
						}
					} catch (Exception e) {
						// Any failure, including a drill directory rejected by isInDir, becomes
						// UNKOWN_ERROR, with a message taken from the downloaded file by
						// parseErrorMsg.
						Log.d("esenbi", "解压报表数据出错");
						result = UNKOWN_ERROR;
						tmpStr = parseErrorMsg(downLoadFile);
						LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
					} finally {
						// Always deletes the zip and hides the progress dialog once a download has
						// succeeded. If downFile itself failed, the handler's error path hides the
						// dialog instead.
						fu.removeFile(downLoadFile);
						Util.hideProcessDlg();
					}
				}

				Message message = new Message();
				message.what = REPORT;
				message.arg1 = result;
				// An error text takes priority; otherwise obj is the ReportContents for a normal
				// report, or null for a drill.
				message.obj = (tmpStr != null) ? tmpStr : o;
				handler.sendMessage(message);
			}
		}.start();

	}

	/**
	 * If the downloaded file really is a zip, the failure happened while extracting it. Otherwise
	 * the file holds a server response, and its text (when readable) is shown to the user in place
	 * of the default message.
	 */
	private String parseErrorMsg(String filePath) {
		String tmpStr = "解析报表数据出错";
		FileUtil fu = new FileUtil();
		String pp = FileType.getFileType(FileUtil.getSdPath()+filePath);
		if("zip".equalsIgnoreCase(pp)){
			tmpStr = "解压报表数据出错";
		} else {  
			String tmpStr2 = fu.readFile(filePath);
			if(tmpStr2 != null)
				tmpStr = tmpStr2;
		}		
		return tmpStr;
	}

	// 热区形式钻取
	private void downloadZcalnReport(String tmpRptId, String drillconfig) {
		LogUtil.d("esenbi", "开始热区式钻取下载");
		// Hot-area drill: the server returns one file containing the JSON for several containers,
		// which is split into zcalcnMap. The ZCALCN_REPORT message always carries the containers
		// string in its Bundle so the page knows which areas to refresh or stop.
		new Thread() {
			public void run() {
				HttpDownloader downloader = new HttpDownloader();

				// 准备参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "getzcalcnreport"));
				params.add(new BasicNameValuePair("rptid", tmpRptId));
				long a = Util.getmem_TOLAL();
				params.add(new BasicNameValuePair("isnotani", (a < MIN_MEMORY)
						+ ""));// 内存小于给定大小，处理为非ani图
				
				// 获取离线文件包中的底图ID
				String dituids = ImageUtil.getInstance().getDituIdsFromSD();
				if (dituids != null)
					params.add(new BasicNameValuePair("dituids", dituids));

				String zcalcDir = null;
				String containers = null;
				try {
					JSONObject drillConfig = new JSONObject(drillconfig);
					zcalcDir = drillConfig.getString("dir");
					containers = drillConfig.getString("containers");
				} catch (Exception e) {
					Log.d("esenbi", "热区钻取参数解析出错");
					LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
				}

				if (!StrFunc.isNull(containers))
					params.add(new BasicNameValuePair("containers", containers));

				String destDirName = Util.getMD5Str(rptItem.getReportId());
				String downLoadFile = destDirName + ".zip";// download
															// zip过程临时用到的压缩包必须填加download
				String destDir = rptDirPath + destDirName + File.separator;// 存放zip文件中的内容

				// 下载文件
				int result = downloader.downFile(AppConst.serverUrl
						+ "bimobile.do", "download", downLoadFile, params);
				String tmpStr = null;
				if (result == 0) {// 下载成功
					FileUtil fu = new FileUtil();
					try {
						downLoadFile = "download"+File.separator+downLoadFile;// 找到子目录下缓存的zip文件
						result = fu.unzipFile(downLoadFile, destDir);
						if (result == 0) {
							// The extracted file is named after the requested rptid itself;
							// finally deletes it after parsing, leaving only the copy saved under
							// zcalcDir.
							String str = fu.readFile(destDir + tmpRptId);// 新的报表文件名即rptid
							if (!StrFunc.isNull(zcalcDir)) {// 缓存文件到本地
								if (!isInDir(destDir, zcalcDir))
									throw new IllegalArgumentException("无效的钻取目录");
								fu.copyFile(destDir, destDir + zcalcDir,
										tmpRptId, zcalcDir + ".rpttpl");
								// If no zcalcDir was given, result stays 0, so the handler reports
								// success without zcalcnMap being updated.
								result = parseZcalcnRptStr(containers, str);
							}
						}
					} catch (Exception e) {
						Log.d("esenbi", "解压报表数据出错");
						result = UNKOWN_ERROR;
						tmpStr = parseErrorMsg(downLoadFile);
						LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
					} finally {
						fu.removeFile(downLoadFile);
						fu.removeFile(destDir + tmpRptId);
					}
				}
				Message message = new Message();
				message.what = ZCALCN_REPORT;
				message.arg1 = result;
				message.obj = tmpStr;
				Bundle b = new Bundle();
				b.putString("containers", containers);
				message.setData(b);
				handler.sendMessage(message);
			}
		}.start();
	}

	//解析热区式钻取报表
	private int parseZcalcnRptStr(String containers, String rptStr) {
		// containers is a JSON array of names and rptStr holds one JSON object per part, separated
		// by the literal "zcalcseparator". Part i is parsed for each index up to the container
		// count and stored under whichever container matches its attribute.name. With ["a","b"]
		// and parts named "b" then "a", both end up under their own keys whatever the order.
		int result = NO_RESULT_ERROR;
		try {
			JSONArray container_array = new JSONArray(containers);
			String[] rpt_array = rptStr.split("zcalcseparator");
			for (int i = 0; i < container_array.length(); i++) {
				String rptstr = rpt_array[i];
				JSONObject json = new JSONObject(rptstr);
				for (int j = 0; j < container_array.length(); j++) {
					String container = container_array.getString(j);
					if (container.equals(json.getJSONObject("attribute")
							.getString("name")))
						zcalcnMap.put(container, json.toString());
				}
			}
			result = RESULT_OK;
			LogUtil.d("esenbi", "热区钻取表完成");

		} catch (JSONException e) {
			Log.d("esenbi", "解析报表json出错");
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Parses the text as JSON and keeps the re-serialised form in rptJsonStr. Null input or a
	 * parse error returns NO_RPTFILE_ERROR and leaves rptJsonStr as it was.
	 */
	private int parseRptStr(String rptStr) {
		int result = NO_RPTFILE_ERROR;
		if (rptStr != null) {
			try {
				JSONObject json = new JSONObject(rptStr);
				rptJsonStr = json.toString();
				result = RESULT_OK;
				LogUtil.d("esenbi", "钻取表完成");

			} catch (JSONException e) {
				Log.d("esenbi", "解析报表json出错");
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}
		}
		return result;
	}

	private int parseRptStr(String rptStr, String paramHash) {
		int result = NO_RPTFILE_ERROR;
		if (rptStr != null) {
			try {
				JSONObject json = new JSONObject(rptStr);
				rptJsonStr = json.toString();
				result = RESULT_OK;
				LogUtil.d("esenbi", "下载完成");
			} catch (JSONException e) {
				Log.d("esenbi", "解析报表json出错");
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}
		}
		return result;
	}

	// 保存报表记录到数据库
	private boolean saveRpt2db(String paramHash, String params) {
		String rptId = rptItem.getReportId();
		String FileName = rptId;
		if (!StrFunc.isTrimedNull(paramHash))
			FileName = FileName + paramHash;

		ReportDbOperate db = new ReportDbOperate(activity, portalName);
		try {
			db.createTabel();
			ReportContents rptContents = new ReportContents();
			rptContents.setParamHash(paramHash);
			rptContents.setParams(params);
			rptContents.setRptId(rptId);
			rptContents.setRptContent(FileName);
			db.saveReportItem(rptContents);
		} finally {
			db.close();
		}
		return true;
	}

	// 判断子目录是否位于指定目录之内
	private boolean isInDir(String baseDir, String name) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir + name).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 处理获取的参数hash
	private String parseParamHash(String str) {
		String[] strs = str.split("=");
		return strs[1].trim();
	}

	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (activity == null)
				return;
			int result = 0;
			switch (msg.what) {
			case HIDE_REFRESH:// 关闭下拉
				webView.evaluateJavascript(
						"closePullToRefresh();", null);
				break;
			case REPORT:// 下载报表
				result = msg.arg1;
				if (result == RESULT_OK) {
					dataReadyState = true;

					loadHtmlReadyFunc();
					if(msg.obj != null){
						try {
							ReportContents rptcs = (ReportContents) msg.obj;
							String paramHash = rptcs.getParamHash();
							String params = rptcs.getParams();
							// The record is saved only after the page has been told to render.
							saveRpt2db(paramHash, params);
						} catch (Exception e) {
							e.printStackTrace();
							LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
						}
					}
				} else if (NO_RESULT_ERROR == result) { // 如果服务器上找不到对应报表结果
					// Before the page exists the JavaScript cannot be called, so needCalcRpt
					// defers autoCalcRpt until loadHtmlReadyFunc sees pageReadyState.
					if(pageReadyState){
						doCalcRpt();//如果pageReadyState为true,可以直接执行
					} else {
						needCalcRpt = true;//表示后续需要执行报表计算操作
					}
				} else {
					String s = "下载报表失败！";
					stopLoadingWhenError("showErrorPageHint();");

					if (UNZIP_ERROR == result) {
						Util.showAlertDlg(activity, "错误", "解压报表失败!");
					} else if (NO_RPTFILE_ERROR == result) {
						Util.showAlertDlg(activity, "错误", "解析报表文件失败!");
					} else if (UNKOWN_ERROR == result) {
						if(msg.obj != null)
							s = msg.obj.toString();
						Util.showAlertDlg(activity, "错误", s);
					} else {
						Util.showAlertDlg(activity, "错误", s);
					}
				}
				break;
			case ZCALCN_REPORT:// 下载热点式钻取报表
				result = msg.arg1;
				if (result == RESULT_OK) {
					dataReadyState = true;
					Bundle b = msg.getData();
					String containers = b.getString("containers");
					refreshZcalcnHtml(containers);
				} else {
					// The container names are passed back so the page can stop the loading state
					// of exactly those areas.
					stopLoadingWhenError("stopZcalcnLoading('" + msg.getData().getString("containers") + "');");
					if (UNZIP_ERROR == result) {
						Util.showAlertDlg(activity, "错误", "解压钻取表失败!");
					} else if (NO_RPTFILE_ERROR == result) {
						Util.showAlertDlg(activity, "错误", "解析钻取报表文件失败!");
					} else {
						//显示返回的错误信息，更加具体
						String returnDataStr = msg.obj != null ? msg.obj.toString() : "";
						if(returnDataStr.length() > 0){
							Util.showAlertDlg(activity, "错误", returnDataStr);
						} else {
							Util.showAlertDlg(activity, "错误", "下载热区钻取报表失败！");
						}
					}
				}
				break;
			case GET_PRE_RPT:
				activity.calcPreRpt();
				break;
			case GET_SUF_RPT:
				activity.calcSufRpt();
				break;
			case START_REFRESH:
				doDownloadRpt();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * @param errorFunc 错误时,需要在报表中执行的js方法。
	 */
	private void stopLoadingWhenError(String errorFunc){
		Util.hideProcessDlg();
		if(pageReadyState) {
			webView.evaluateJavascript(errorFunc, null);
		} else {
			//表示首次加载。如果首次加载出错，直接加载错误页面
			webView.load("file:///android_asset/www/error.html", null);
		}
}
	
	private void doCalcRpt(){
		String str = "autoCalcRpt('"+ rptItem.getReportId() +"')";
		webView.evaluateJavascript(str, null);	
	}
	
	/**
	 * 刷新热区式钻取区域
	 * 
	 */
	private void refreshZcalcnHtml(String containers) {
		// 前提是报表已下载完毕
		if (dataReadyState && pageReadyState) {
			String jsMethod = "refreshZcalcnHtml('" + containers + "')";
			webView.evaluateJavascript(jsMethod, null);
		}
	}

	
	/**
	 * Called from both the data side and the page side. The deferred calculation runs first, then
	 * page initialisation happens once both flags are true. Resetting dataReadyState means a later
	 * onLoadFinished will not initialise again without new data.
	 */
	private void loadHtmlReadyFunc(){
		if (pageReadyState && needCalcRpt) {
			needCalcRpt = false;
			doCalcRpt();
		}
		
		if (dataReadyState && pageReadyState) {
			doInitHtmlPage();
			dataReadyState = false;
			activity.setNotChangeingRpt();		
		}	
	}	
	
	// 刷新页面内容
	private void doInitHtmlPage() {
		if (isChangeRpt) {
			isChangeRpt = false;
			webView.evaluateJavascript(
					"deviceReady()", null);
		} else {
			// 刷新页面,清除相应容器中的内容,并重新填加当前报表容器
			webView.evaluateJavascript(
					"refreshPage();deviceReady()", null);
		}
	}

	/**
	 * Posting through the handler moves these requests onto the handler's thread even when the
	 * caller is on another one.
	 */
	private void setMsgToHandle(int what) {
		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * 手动关闭下拉效果
	 */
	public void closePullRefreshView() {
		setMsgToHandle(HIDE_REFRESH);
	}

	/**
	 * The overloads differ only in which of params and drillconfig are left empty for
	 * downloadReport; exceptions thrown while starting the thread are only logged.
	 */
	public void doDownloadRpt() {
		try {
			downloadReport(rptItem.getReportId(), "", "");
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}

	public void doDownloadRpt(String tmpRptId) {
		try {
			downloadReport(tmpRptId, "", "");
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}

	public void doDownloadRpt(String tmpRptId, String params) {
		try {
			downloadReport(tmpRptId, params, "");
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}
	
	public void doDownloadRpt(String tmpRptId, String params, String drillconfig) {
		try {
			downloadReport(tmpRptId, params, drillconfig);
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}

	public void doDownloadZcalnRpt(String tmpRptId, String drillconfig) {
		downloadZcalnReport(tmpRptId, drillconfig);
	}

	public XWalkView getWebView() {
		return webView;
	}

	// 刷新页面
	public void startRefresh() {
		setMsgToHandle(START_REFRESH);
	}

	// 获取报表json数据串，包括数值内容和参数内容
	public String getRptJson() {
		String paramvalue = ReportUtil.getParamValue(rptRealPath);
		String rpt = rptJsonStr;
		if (StrFunc.isNull(rpt))
			rpt = "{}";
		return "{\"rpt\":" + rpt + ",\"paramvalue\":" + paramvalue + "}";
	}

	// 获取前一张报表
	public void getPreRpt() {
		setMsgToHandle(GET_PRE_RPT);
	}

	// 获取后一张报表
	public void getSufRpt() {
		setMsgToHandle(GET_SUF_RPT);
	}

	// 设置报表下载截图之后的动画时间
	public void setScreenshotTime(int time) {
		screenShotLoadingTime = time;
	}

	public int getScreenshotTime() {
		return screenShotLoadingTime;
	}

	class MyAndroidWebViewClient extends XWalkResourceClient {
		public MyAndroidWebViewClient(XWalkView xWalkView) {
			super(xWalkView);
		}

		@Override
		public void onLoadFinished(XWalkView view, String url) {
			// Marks the page ready, tells the page whether it is loading in the background, then
			// tries the data and page handshake.
			super.onLoadFinished(view, url);
			activity.setNotChangeingRpt();
			LogUtil.d("esenbi", "javaload");
			pageReadyState = true;
			webView.evaluateJavascript("isbehind="+isLoadBehind+";", null);			
			loadHtmlReadyFunc();
		}

		@Override
		public void onLoadStarted(XWalkView view, String url) {
			super.onLoadStarted(view, url);
		}

		@Override
		public void onProgressChanged(XWalkView view, int progressInPercent) {
		}
	}

	
	public void setPopupMenuParam(boolean hasParam){// 设置是否存在参数面板
		hasParamPanel = hasParam;
	}
	public boolean getHasPopupMenuParam(){
		return hasParamPanel;
	}
	
	/**
	 * Looks up a cached result for a specific param hash. A hit replaces rptJsonStr and posts
	 * REPORT with RESULT_OK so the page re-renders; a miss posts HIDE_REFRESH to close the
	 * pull-to-refresh and alerts the user.
	 */
	public void queryRptByParams(String rptId, String paramHash){
		ReportDbOperate db = new ReportDbOperate(activity, portalName);
		try {
			String rptJsonFileName = db.queryRptContent(rptId, paramHash);
			String tmpStr = ReportUtil.getRptStrFromFile(rptRealPath, rptJsonFileName);

			Message message = new Message();
			if (tmpStr != null && !tmpStr.isEmpty()) {
				rptJsonStr = tmpStr;
				message.what = REPORT;
				message.obj = RESULT_OK;
				message.arg1 = RESULT_OK;
			} else {
				message.what = HIDE_REFRESH;
				Util.showAlertDlg(activity, "错误", "本地不存在对应的结果表");
			}
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			db.close();
		}
	}
	

	/**
	 * 查看维度控制参数
	 * 
	 * @param param
	 */
	public String queryRptDimParamValue(String param) {
		ReportDbOperate db = new ReportDbOperate(activity, portalName);
		try {
			return db.queryDimParamsByRptId(rptItem.getReportId(), param);
		} finally {
			db.close();
		}
	}
	

	/**
	 * 钻取路径图点击可钻回跳展示报表
	 * 
	 * @param rptId
	 * @param drillconfig
	 */
	public void showReportInDrillpath(String rptId, String drillconfig) {
		try {
			// Example: drilllevel 1 gives 0, which returns to the top report from the local store;
			// drilllevel 3 gives 2, which opens the cached drill result.
			int curLevel = new JSONObject(drillconfig).getInt("drilllevel") - 1;// 配置文件中的钻取层次是从1开始，当前标记是从0开始
			if (curLevel == 0) {
				// 如果钻取层次为零,直接显示本地报表内容
				ReportDbOperate db = new ReportDbOperate(activity, portalName);
				try {
					isDrillRpt = false;
					String rptJsonFileName = db.queryRptContent(rptId, null);
					rptJsonStr = ReportUtil.getRptStrFromFile(rptRealPath, rptJsonFileName);
					if(rptJsonStr != null){
						dataReadyState = true;
						Message message = new Message();
						message.what = REPORT;
						// arg1 is left at 0, the same as RESULT_OK, so the handler treats this as
						// a successful load.
						message.obj = RESULT_OK;
						handler.sendMessage(message);	
					}							
				} finally {
					db.close();
				}
			} else {
				// 本地查看
				showLocalZqDrillRpt(rptId, drillconfig);
			}
		} catch (JSONException e) {
			LogUtil.d("esenbi", "解析钻取路径参数错误");
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}

	/**
	 * 在本地加载圈选钻取报表结果表
	 * 
	 * @param rptid
	 * @param drillparam
	 */
	public void showLocalZqDrillRpt(String rptid, String drillparam) {
		// Shadows the field with the same value from getRptRealPath.
		String rptRealPath = getRptRealPath();
		FileUtil fu = new FileUtil();
		try {
			String dir = new JSONObject(drillparam).getString("dir");
			if (!isInDir(rptRealPath, dir)) {
				Util.showAlertDlg(activity, "错误", "本地不存在对应的钻取结果表");
				return;
			}
			setDrillRptDir(dir);// 设置钻取文件夹
			isDrillRpt = true;// 标示正在处于钻取状态
			String paramHash = ReportUtil.getParamhash(rptRealPath + dir
					+ File.separator);
			String jsonFile = dir + File.separator + dir + ".rpttpl"
					+ paramHash;
			if (!fu.isFileExist(rptRealPath + jsonFile)) {
				Util.showAlertDlg(activity, "错误", "本地不存在对应的钻取结果表");
				return;
			} else {
				String str = fu.readFile(rptRealPath + jsonFile);
				parseRptStr(str);
				if(rptJsonStr != null){
					dataReadyState = true;
					Message message = new Message();
					message.what = REPORT;
					message.obj = RESULT_OK;
					handler.sendMessage(message);	
				}
			}
		} catch (JSONException e) {
			Util.showAlertDlg(activity, "错误", "本地不存在对应的钻取结果表");
			LogUtil.d("esenbi", "解析本地钻取参数错误");
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}


	/**
	 * 在本地加载热区钻取报表结果表
	 * 
	 * @param drillparam
	 */
	public void showLocalZcalcDrillRpt(String drillparam) {
		String rptRealPath = getRptRealPath();
		FileUtil fu = new FileUtil();
		try {
			JSONObject drillconfig = new JSONObject(drillparam);
			String dir = drillconfig.getString("dir");
			String containers = drillconfig.getString("containers");
			if (!isInDir(rptRealPath, dir)) {
				Util.showAlertDlg(activity, "错误", "本地不存在对应的钻取结果表");
				return;
			}
			String jsonFile = dir + File.separator + dir + ".rpttpl";
			if (!fu.isFileExist(rptRealPath + jsonFile)) {
				Util.showAlertDlg(activity, "错误", "本地不存在对应的钻取结果表");
				return;
			} else {
				String str = fu.readFile(rptRealPath + jsonFile);
				parseZcalcnRptStr(containers, str);
				if(rptJsonStr != null ){
					dataReadyState = true;
					Message message = new Message();
					message.what = ZCALCN_REPORT;
					message.obj = RESULT_OK;// 本地查找
					Bundle b = new Bundle();
					b.putString("containers", containers);
					message.setData(b);
					handler.sendMessage(message);
				}
			}
		} catch (Exception e) {
			LogUtil.d("esenbi", "解析本地热区钻取参数错误");
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}
}
