/*
 * Bridges the report WebView's JavaScript to the hosting ReportActivity and its ReportPage: script
 * calls land here and are forwarded to the page, to dialogs or to HTTP requests. Chart, map and
 * drill resources are looked up first as cached files under the report's directory and are
 * downloaded synchronously only when missing and the device is online. requestServer instead posts
 * on a worker thread and returns a random id at once; the reply comes back through the handler,
 * which runs a named script callback in the WebView. Several methods repeat one online test: the
 * NetworkStateService flag and Util's connectivity check must both be true.
 */
package com.mellavex.bi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.file.FileUtil;
import com.mellavex.file.HttpDownloader;
import com.mellavex.log.LogsUtil;
import com.mellavex.util.AppConst;
import com.mellavex.util.ImageUtil;
import com.mellavex.util.LogUtil;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

/**
 * Every method assumes mContext is a ReportActivity, because getRptActivity casts it without
 * checking.
 */
public class JavascriptInterface4Bi {

	private Context mContext;// 上下文

	/**
	 * Message.what code the worker thread in requestServer uses to hand the finished callback
	 * script to the handler.
	 */
	private final int REQUEST_SERVER = 0x1111;

	/**
	 * Status codes passed to the script callback as strings: 1 for an HTTP 200 reply, 0 for any
	 * other status code, 2 when the request threw.
	 */
	private final int STATUS_OK = 1;
	private final int STATUS_ERROR = 0;
	private final int STATUS_EXCEPTION = 2;

	public JavascriptInterface4Bi(Context c) {
		mContext = c;
	}

	/**
	 * Fails with ClassCastException if the object was built with any other Context.
	 */
	private ReportActivity getRptActivity() {
		return (ReportActivity) mContext;
	}

	private ReportPage getReportPage() {
		return getRptActivity().getRptPage();
	}

	@JavascriptInterface
	public void startToRefresh() {
		getReportPage().startRefresh();
	}

	/**
	 * Both the service's online flag and the current connectivity check must be true; either one
	 * alone reports offline.
	 */
	@JavascriptInterface
	public boolean hasNetworkConnect() {
		return (NetworkStateService.getIsOnline() && Util
				.isNetworkConnected(getRptActivity()));
	}

	@JavascriptInterface
	public void calcSufRpt() {
		getReportPage().getSufRpt();
	}

	@JavascriptInterface
	public void calcPreRpt() {
		getReportPage().getPreRpt();
	}

	@JavascriptInterface
	private void openUrlInBrowser(String url) {

		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		getRptActivity().startActivity(intent);

	}

	/**
	 * Builds a JSON snapshot of server URL, user name, session id, device size and density, and
	 * the same online test as hasNetworkConnect, and returns it as text.
	 */
	@JavascriptInterface
	public String getConstInfo() {

		JSONObject jsObj = new JSONObject();

		try {

			jsObj.put("serverUrl", AppConst.serverUrl);
			jsObj.put("userName", AppConst.userName);
			jsObj.put("userPw", "");
			jsObj.put("jsessionId", AppConst.jsessionId);
			jsObj.put("deviceWidth", Util.getDeviceWidth(mContext));
			jsObj.put("deviceHeight", Util.getDeviceHeight(mContext));
			jsObj.put("deviceScreenDensity", Util.getScale(mContext));
			jsObj.put("isOnline",
					(NetworkStateService.getIsOnline() && Util
							.isNetworkConnected(getRptActivity())));

		} catch (JSONException e) {

			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}

		return jsObj.toString();

	}

	/**
	 * Keeps the page and the activity in step on whether a parameter panel exists; any exception
	 * is logged and swallowed so the script call never fails.
	 */
	@JavascriptInterface
	public void hasParamPanel(boolean hasParam, String rptId) {

		try {
			getReportPage().setPopupMenuParam(hasParam);
			getRptActivity().setPopupMenuParam(hasParam, rptId);
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}

	}

	@JavascriptInterface
	public void setLoadingTime(int time, String rptId) {

		getReportPage().setScreenshotTime(time);

	}

	@JavascriptInterface
	public void doOnRptReady() {

	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this object, so the
	 * callback script is evaluated there rather than on the worker thread of requestServer.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

			case REQUEST_SERVER:

				// obj holds a complete JavaScript call such as cb("id","1","{...}") built by
				// requestServer.
				String returnData = (String) msg.obj;

				getReportPage().getWebView().evaluateJavascript(returnData,
						null);


				break;

			default:

				break;
			}

		};

	};

	/**
	 * Returns the id before the request finishes; the page matches it against the first argument
	 * of its callback.
	 */
	@JavascriptInterface
	/**
	 * 调用服务方法，在子线程中调用服务接口，结果通过回调函数返回给页面
	 * 
	 * @param actInterface 服务接口
	 * @param paramJsonStr 请求参数
	 * @param callback 回调函数名
	 * @return 本次请求的唯一标识
	 */
	public String requestServer(final String actInterface,
			final String paramJsonStr, final String callback) {
		
		
		final String result = Util.getRandomStr();// 唯一标识

		new Thread() {

			public void run() {

				String unicodeFlag = result;

				// actInterface is appended directly to the server URL, so it must be a relative
				// path such as an action name.
				String url = AppConst.serverUrl + actInterface;
				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// Despite its name, paramJsonStr is parsed as name=value pairs joined by '&', not
				// as JSON; see putParam.
				putParam(paramJsonStr, params);

				int resultStatus = STATUS_ERROR;
				JSONObject jsonObj = new JSONObject();

				String resultStr = "";

				DefaultHttpClient httpClient = new DefaultHttpClient();

				try {

					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpPost.setHeader("Cookie", AppConst.jsessionId);
					httpPost.setHeader("X_REQUESTED_WITH", "XMLHttpRequest");
					httpPost.setHeader("CONTENT-TYPE",
							"application/x-www-form-urlencoded;charset=utf-8");

					HttpResponse httpResponse = httpClient.execute(httpPost);

					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						
					

						String str = EntityUtils.toString(httpResponse
								.getEntity());
						// The body is URL-encoded before going into _responsetext, so the page has
						// to decode it; the same encoded text is what parseResult stores under
						// _exception.
						resultStr = URLEncoder.encode(str, "UTF-8");

						// url and params are echoed back only for a 200 reply.
						jsonObj.put("url", actInterface);
						jsonObj.put("params", paramJsonStr);

						parseResult(httpResponse, jsonObj, resultStr);

						resultStatus = STATUS_OK;

					} else {

						resultStr = httpResponse.getStatusLine()
								.getReasonPhrase();
					}


				} catch (Exception e) {
					resultStr = e.getLocalizedMessage();
					resultStatus = STATUS_EXCEPTION;
					LogsUtil.addExceptionLog(e.getMessage(),
							LogsUtil.getStackTrace(e));
				}

				try {
					// If resultStr is null (for example an exception with no message), org.json's
					// put drops the key instead of storing a null.
					jsonObj.put("_responsetext", resultStr);
				} catch (Exception e1) {

					LogsUtil.addExceptionLog(e1.getMessage(),
							LogsUtil.getStackTrace(e1));

				}

				// JSONObject.quote turns each argument into an escaped JavaScript string literal,
				// so the page receives the id, the status as a string such as "1" and the JSON
				// text as a string it must parse itself.
				resultStr = callback + "(" + JSONObject.quote(unicodeFlag) + ","
						+ JSONObject.quote(String.valueOf(resultStatus)) + ","
						+ JSONObject.quote(jsonObj.toString()) + ")";

				android.os.Message message = new android.os.Message();

				message.what = REQUEST_SERVER;

				message.obj = resultStr;

				// The WebView is only touched inside the handler, never from this worker thread.
				handler.sendMessage(message);

			};

		}.start();

		return result;

	}

	/**
	 * Copies the server's result, message, script and exception-class-name response headers into
	 * jsonObj; only the first value of each header is used.
	 */
	private void parseResult(HttpResponse httpResponse, JSONObject jsonObj,
			String resultStr) throws JSONException {
		Header[] result = httpResponse
				.getHeaders("X-ESEN-HEADER-RESULT");
		String tmp;
		// _result falls back to "OK" when the result header is absent or empty, so a reply without
		// the header counts as a plain success.
		if (result == null || result.length == 0 || result[0] == null
				|| (tmp = result[0].toString()).isEmpty()) {
			tmp = "OK";
		}
		else {
		    tmp = result[0].getValue();
		}
		jsonObj.put("_result", tmp);

		result = httpResponse.getHeaders("X-ESEN-HEADER-MESSAGE");
		if (result != null && result.length > 0 && result[0] != null) {
			jsonObj.put("_message", result[0].getValue());
		}

		result = httpResponse.getHeaders("X-ESEN-HEADER-JS");
		if (result != null && result.length > 0 && result[0] != null) {
			jsonObj.put("_javascript", result[0].getValue());
		}

		// When the result is EXCEPTION, compared without case, the encoded body is also stored
		// under _exception so the page can show the error text.
		if ("EXCEPTION".equalsIgnoreCase(tmp)) {
			jsonObj.put("_exception", resultStr);
		}

		Header[] exceptionName = httpResponse.getHeaders("X-ESEN-HEADER-EXCEPTIONCLASSNAME");

		// _option is only set when the exception-class-name header has a non-empty value.
		if (exceptionName != null && exceptionName.length > 0) {

			String exceptionStr = exceptionName[0].getValue();

			if (exceptionStr != null && !exceptionStr.isEmpty()) {

				jsonObj.put("_option", exceptionStr);

			}

		}

	}

	/**
	 * Checks that dir + name resolves under dir after canonicalization, e.g. "/data/rpt/" +
	 * "a.xml" gives "/data/rpt/a.xml" and passes, while "../x.xml" gives "/data/x.xml" and fails.
	 * name is appended with no separator, so dir must end with one: "/data/rpt" + "a.xml" becomes
	 * "/data/rpta.xml" and is rejected. A null or empty dir checks against the working directory,
	 * and an IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		String base = dir == null ? "" : dir;
		try {
			String basePath = new File(base.isEmpty() ? "." : base)
					.getCanonicalPath();
			String targetPath = new File(base + name).getCanonicalPath();
			return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Splits on '&' then '=' and keeps only pieces that yield exactly two parts: "a=1&b&c=x=y"
	 * adds only a=1. "a=" is also dropped, because split discards trailing empty strings. Values
	 * are added as given and UrlEncodedFormEntity encodes them later.
	 */
	private void putParam(String paramJsonStr, List<NameValuePair> params) {

		if (paramJsonStr == null || paramJsonStr.isEmpty()) {
			return;
		}

		String[] arr = paramJsonStr.split("&");
		String[] tmpArr;

		for (int i = 0; i < arr.length; i++) {
			tmpArr = arr[i].split("=");
			if (tmpArr.length == 2) {
				params.add(new BasicNameValuePair(tmpArr[0], tmpArr[1]));
			}
		}

	}

	/**
	 * Treated as the load-complete signal: it hides the progress dialog and logs completion before
	 * returning the page's report JSON.
	 */
	@JavascriptInterface
	public String getRptJsonStr() {
		Util.hideProcessDlg();
		LogUtil.d("esenbi", "HTML加载完成");
		return getReportPage().getRptJson();
	}

	@JavascriptInterface
	public void log(String txt) {

		LogUtil.d("esenbi", txt);

	}

	@JavascriptInterface
	public void closePullToRefresh() {
		getReportPage().closePullRefreshView();
	}

	@JavascriptInterface
	public void downloadRpt() {

		getReportPage().doDownloadRpt();

	}

	/**
	 * The downloadRpt overloads fall back step by step: an empty id goes to the no-argument form,
	 * an empty params to the id-only form.
	 */
	@JavascriptInterface
	public void downloadRpt(String tmpRptId) {

		if (tmpRptId == null || tmpRptId.isEmpty()) {
			downloadRpt();
		} else {
			getReportPage().doDownloadRpt(tmpRptId);
		}

	}

	@JavascriptInterface
	public void downloadRpt(String tmpRptId, String params) {

		if (params == null || params.isEmpty()) {

			downloadRpt(tmpRptId);

		} else {
			getReportPage().doDownloadRpt(tmpRptId, params);
		}

	}

	/**
	 * An empty params string also discards drillconfig, since it falls back to
	 * downloadRpt(tmpRptId).
	 */
	@JavascriptInterface
	public void downloadRpt(String tmpRptId, String params, String drillconfig) {

		if (params == null || params.isEmpty()) {

			downloadRpt(tmpRptId);

		} else {
			getReportPage().doDownloadRpt(tmpRptId, params, drillconfig);
		}

	}

	@JavascriptInterface
	public void downloadZcalcnRpt(String tmpRptId, String drillconfig) {

		getReportPage().doDownloadZcalnRpt(tmpRptId, drillconfig);

	}

	@JavascriptInterface
	public String getDrillRptDir() {

		return getReportPage().getDrillRptDir();

	}

	@JavascriptInterface
	public void showReportInDrill(String rptid, String drillconfig) {

		getReportPage().showReportInDrillpath(rptid, drillconfig);

	}

	@JavascriptInterface
	public void alert(String content, String title) {

		Util.showAlertDlg(mContext, title, content);

	}

	@JavascriptInterface
	public void showToast(String content) {

		Util.showToast(mContext, content);

	}

	@JavascriptInterface
	public void showProgressDlg(String content) {

		Util.showProcessDlg(mContext, content);

	}

	@JavascriptInterface
	public void closeProgressDlg() {

		Util.hideProcessDlg();

	}

	/**
	 * Returns true when offline; in that case the report is looked up locally by rptid and a hash
	 * of paramstr, and the script should not load it from the server.
	 */
	@JavascriptInterface
	public boolean checkAndHandleRpt(String rptid, String paramstr) {

		boolean result = !(NetworkStateService.getIsOnline() && Util
				.isNetworkConnected(getRptActivity()));

		String paramHash = "";

		if (result) {

			// If hashing fails the exception is only logged and the local query still runs, with
			// paramHash keeping its initial value.
			try {
				paramHash = StrFunc.getParamsHash(paramstr);
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(),
						LogsUtil.getStackTrace(e));
			}

			getReportPage().queryRptByParams(rptid, paramHash);

		}

		return result;
	}
	
	
	/**
	 * Same offline test as checkAndHandleRpt; when offline, the local drill report for drillparam
	 * is shown instead.
	 */
	@JavascriptInterface
	public boolean checkAndHandleDrillRpt(String rptid, String paramstr,String drillparam) {

		boolean result = !(NetworkStateService.getIsOnline() && Util
				.isNetworkConnected(getRptActivity()));
		if (result) {

			getReportPage().showLocalZqDrillRpt(rptid, drillparam);

		}

		return result;
	}
	
	@JavascriptInterface
	public void showLocalZcalcnDrillRpt(String drillparam) {
		
			getReportPage().showLocalZcalcDrillRpt(drillparam);

	}
	

	/**
	 * Forwards the parameter name to the page, which answers from its own report data.
	 */
	@JavascriptInterface
	public String getDimParamValue(String param) {

		return getReportPage().queryRptDimParamValue(param);

	}

	/**
	 * Cache file name is cacheid + w + h + suffix, e.g. "c1", "300", "200" with isexcel false
	 * gives "c1300200.xml". A png returns its full file path; an xml returns the file's text. The
	 * file is fetched from httpdownload.do when missing, and null comes back when the name escapes
	 * the report directory or the download or read fails.
	 */
	@JavascriptInterface
	public String getChartStringLine(String cacheid, String w, String h,
			String isexcel, String ismap) {
		boolean ise = Boolean.parseBoolean(isexcel);
		boolean ism = Boolean.parseBoolean(ismap);

		FileUtil fu = new FileUtil();

		String res = null;

		String str = ".xml";
		if (ise)
			str = ".png";

		String downLoadFile = cacheid + w + h + str;
		String rptdir = getReportPage().getRptRealPath();
		if (!isInsideDir(rptdir, downLoadFile)) {
			return null;
		}
		// 网络下载统计图资源

		if (!fu.isFileExist(rptdir + downLoadFile)) {

			String url = AppConst.serverUrl + "httpdownload.do";

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("cacheid", cacheid));
			// The action=getmap parameter is added only for map charts.
			if (ism)
				params.add(new BasicNameValuePair("action", "getmap"));
			params.add(new BasicNameValuePair("width", w));
			params.add(new BasicNameValuePair("height", h));

			HttpDownloader downloader = new HttpDownloader();
			int result = downloader.downFile(url, rptdir, downLoadFile, params);

			// A downFile result of 0 is treated as success; any other value leaves res null.
			if (result == 0) {
				// 当网络资源下载成功时
				// 开始从本地读取统计图字符串
				try {

					downLoadFile = rptdir + downLoadFile;

					if (ise) {
						res = fu.getSDPATH() + downLoadFile;
					} else {
						res = fu.readFile(downLoadFile);
					}

				} catch (Exception e) {
					LogUtil.d("esenbi", "统计图资源错误！！！");
					LogsUtil.addExceptionLog(e.getMessage(),
							LogsUtil.getStackTrace(e));
				}

			}
		} else {

			// 读取本地的统计图字符串
			downLoadFile = rptdir + downLoadFile;

			if (ise) {
				res = fu.getSDPATH() + downLoadFile;
			} else {
				res = fu.readFile(downLoadFile);
			}

		}

		return res;
	}

	/**
	 * cacheid is the MD5 of page report id + gcell + cellName + datas, while the file name is
	 * gcell + cellName + datas + suffix. The result is JSON {cacheid, res}, with res omitted by
	 * org.json when it is null. When offline and uncached it toasts and returns plain null rather
	 * than JSON.
	 */
	@JavascriptInterface
	public String getZgResult(String gcell, String rptid, String datas,
			String captions, String type, String seriesTitle,
			String maintitle, String subtitle, String cellName,
			String isexcel, String width, String height) {

		FileUtil fu = new FileUtil();

		String suffix = ".xml";

		boolean ise = Boolean.parseBoolean(isexcel);
		if (ise)
			suffix = ".png";

		String cacheid = Util.getMD5Str(getReportPage().getRptId() + gcell
				+ cellName + datas);

		String downLoadFile = gcell + cellName + datas + suffix;// 不同的图，因为数据点不同，缓存id也不同，所以图的名称也不同
		String rptPath = getReportPage().getRptRealPath();
		if (!isInsideDir(rptPath, downLoadFile)) {
			return null;
		}

		String fullPath = rptPath + downLoadFile;

		// 先本地获取，如果本地没有结果，在从网络获取
		boolean downloaded = fu.isFileExist(fullPath);

		String res = null;

		if (downloaded) {

			if (ise) {
				res = fu.getSDPATH() + fullPath;
			} else {

				res = fu.readFile(fullPath);
			}

		} else {

			if (!(NetworkStateService.getIsOnline() && Util
					.isNetworkConnected(getRptActivity()))) {

				Util.showToast(getRptActivity(),
						"未找到本地钻取结果！请检查网络设置，并尝试在线获取结果！");

				return null;
			}

			String url = AppConst.serverUrl + "showchart.do";
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("action", "zgmobile"));
			params.add(new BasicNameValuePair("reportid", rptid));
			params.add(new BasicNameValuePair("cl", gcell));// 报表单元格对象的ref

			params.add(new BasicNameValuePair("zbs", datas));

			params.add(new BasicNameValuePair("zbcaptions", captions));
			params.add(new BasicNameValuePair("cacheid", cacheid));
			params.add(new BasicNameValuePair("seriecaption", seriesTitle));
			params.add(new BasicNameValuePair("serietype", type));

			params.add(new BasicNameValuePair("maintitle", maintitle));
			params.add(new BasicNameValuePair("subtitle", subtitle));
			params.add(new BasicNameValuePair("width", width));
			params.add(new BasicNameValuePair("height", height));

			HttpDownloader downloader = new HttpDownloader();

			int result = downloader.downFile(url, rptPath, downLoadFile,
					params);

			if (result == 0) {
				// 当网络资源下载成功时
				// 开始从本地读取统计图字符串
				try {

					if (ise) {
						res = fu.getSDPATH() + fullPath;
					} else {

						res = fu.readFile(fullPath);
					}
				} catch (Exception e) {
					LogUtil.d("esenbi", "zg统计图资源错误！！！");

					LogsUtil.addExceptionLog(e.getMessage(),
							LogsUtil.getStackTrace(e));

				}

			}
		}

		JSONObject resj = new JSONObject();
		try {
			resj.put("cacheid", cacheid);
			resj.put("res", res);
		} catch (JSONException e) {
			LogUtil.d("esenbi", "zg统计图资源错误！！！");
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}

		return resj.toString();
	}

	/**
	 * Returns "" when the name escapes the report directory or when offline with no cached file,
	 * but null when the download or read fails.
	 */
	@JavascriptInterface
	public String getMapHtml(String rptid, String wid, String mapname,
			String width, String height) {

		FileUtil fu = new FileUtil();
		String downLoadFile = mapname + ".maparea";
		String rptPath = getReportPage().getRptRealPath();
		if (!isInsideDir(rptPath, downLoadFile)) {
			return "";
		}
		String fullPath = rptPath + downLoadFile;

		// 先本地获取地图热区，如果本地没有，从网络获取
		boolean downloaded = fu.isFileExist(fullPath);

		String res = null;
		if (downloaded) {
			res = fu.readFile(fullPath);
		} else {

			if (!(NetworkStateService.getIsOnline() && Util
					.isNetworkConnected(getRptActivity()))) {

				Util.showToast(getRptActivity(), "未找到地图热区信息！请尝试在线获取！");

				return "";
			}

			String url = AppConst.serverUrl + "ditu.do";

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("action", "getMapHtmlMobile"));
			params.add(new BasicNameValuePair("reportid", rptid));
			params.add(new BasicNameValuePair("cl", wid));
			params.add(new BasicNameValuePair("mapname", mapname));
			params.add(new BasicNameValuePair("width", width));
			params.add(new BasicNameValuePair("height", height));

			HttpDownloader downloader = new HttpDownloader();
			int result = downloader.downFile(url, rptPath, downLoadFile, params);

			if (result == 0) {
				// 当网络资源下载成功时
				// 开始从本地读取地图热区信息
				try {

					res = fu.readFile(fullPath);

				} catch (Exception e) {
					LogUtil.d("esenbi", "地图热区资源错误！！！");
					LogsUtil.addExceptionLog(e.getMessage(),
							LogsUtil.getStackTrace(e));
				}

			}
		}

		return res;
	}

	/**
	 * Returns null when no entry exists for container.
	 */
	@JavascriptInterface
	public String getRptStrInContainer(String container) {

		HashMap<String, String> zcalcnMap = getReportPage().getZcalcnMap();

		return zcalcnMap.get(container);

	}

	/**
	 * Splits src on ';' and maps each entry through imageoptions.txt (key=value lines) in the
	 * report directory, or its drill subdirectory for drill reports. A mapped entry becomes SD
	 * path + report path + value + "?" + current time, so each call yields a different URL;
	 * unmapped entries stay as they are. Example: "a.png;b.png" with a.png=img/1.png gives
	 * "<sd><rpt>img/1.png?<time>;b.png".
	 */
	@JavascriptInterface
	public String getImagePath(String src) {

		String[] srcs = new String[] { src };
		if (src != null && src.indexOf(";") > -1) {
			srcs = src.split(";");
		}

		int len = srcs.length;

		// newsrcs starts as a copy so that, if the options file is empty or fails to load, the
		// original entries are joined back unchanged.
		String[] newsrcs = srcs.clone();

		String rptPath;
		if (getReportPage().isDrillRpt()) {
			rptPath = getReportPage().rptRealPath + getReportPage().getDrillRptDir() + File.separator;
		} else {
			rptPath = getReportPage().rptRealPath;
		}

		// imageoptions
		StringMap strMap = new StringMap("\r\n", "=");

		try {

			strMap.loadFromFile(FileUtil.getSdPath() + rptPath + "imageoptions.txt");

			if (!strMap.isEmpty()) {
				for (int i = 0; i < len; i++) {
					String s = srcs[i];

					String imagePath = strMap.getValue(s);
					if (StrFunc.isNull(imagePath)) {
						newsrcs[i] = s;
					} else {
						newsrcs[i] = FileUtil.getSdPath() + rptPath + imagePath + "?"+ Util.getCurrentTimeStr();
					}

				}
			}

		} catch (Exception e1) {
			LogUtil.d("esenbi", "读取图片配置出错！！！");
			LogsUtil.addExceptionLog(e1.getMessage(),
					LogsUtil.getStackTrace(e1));
		}

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < len; i++) {
			sb.append(newsrcs[i]);

			if (i < len - 1) {
				sb.append(";");
			}

		}
		return sb.toString();
	}

	/**
	 * Builds a file URL from a fixed sdcard root, the package folder and ImageUtil.IMAGE_ROOT; src
	 * is appended without any check.
	 */
	@JavascriptInterface
	public String getMapImagePath(String src) {

		String path = "file:////sdcard" + File.separator + "com.mellavex.bi" + File.separator + ImageUtil.IMAGE_ROOT + src;

		return path;

	}

	/**
	 * Single-value version of getImagePath that reads chartditu.txt; src is returned unchanged
	 * when it has no mapping or the file cannot be read.
	 */
	@JavascriptInterface
	public String getChartDituImagePath(String src) {

		String rptPath;
		if (getReportPage().isDrillRpt()) {
			rptPath = getReportPage().rptRealPath + getReportPage().getDrillRptDir() + File.separator;
		} else {
			rptPath = getReportPage().rptRealPath;
		}

		StringMap strMap = new StringMap("\r\n", "=");

		try {

			strMap.loadFromFile(FileUtil.getSdPath() + rptPath + "chartditu.txt");
			
			if(!strMap.isEmpty())
			{
				String imagePath = strMap.getValue(src);
				
				if (!StrFunc.isNull(imagePath)) {
					
					src = FileUtil.getSdPath() + rptPath + imagePath+ "?" +Util.getCurrentTimeStr();
				} 
			}
		} catch (Exception e1) {
			LogUtil.d("esenbi", "读取图片配置出错！！！");
			LogsUtil.addExceptionLog(e1.getMessage(),
					LogsUtil.getStackTrace(e1));
		}

		return src;

	}
	
	/**
	 * The cache file is named from the page's current report id + cl + clickmap, while the request
	 * sends the rptid argument. It returns the cached or downloaded chart HTML text, or null when
	 * outside the directory, offline without a cache, or when the download fails.
	 */
	@JavascriptInterface
	public String getQXMapResult(String rptid, String cl, String width,
			String height, String clickmap) {

		FileUtil fu = new FileUtil();

		String suffix = ".xml";

		String downLoadFile = getReportPage().getRptId() + cl + clickmap
				+ suffix;

		String rptPath = getReportPage().getRptRealPath();
		if (!isInsideDir(rptPath, downLoadFile)) {
			return null;
		}

		String fullPath = rptPath + downLoadFile;

		// 先本地获取，如果本地没有结果，在从网络获取
		boolean downloaded = fu.isFileExist(fullPath);

		String res = null;
		if (downloaded) {
			res = fu.readFile(fullPath);
		} else {

			if (!(NetworkStateService.getIsOnline() && Util
					.isNetworkConnected(getRptActivity()))) {

				Util.showToast(getRptActivity(),
						"未找到本地钻取结果！请检查网络设置，并尝试在线获取结果！");

				return null;
			}

			String url = AppConst.serverUrl + "showchart.do";

			List<NameValuePair> paramForHtml = new ArrayList<NameValuePair>();

			paramForHtml.add(new BasicNameValuePair("action", "getChartHtml")); 
			paramForHtml.add(new BasicNameValuePair("reportid", rptid));
			// The chart is requested as png for mobile, with cl reused as the DOM id of the chart
			// element.
			paramForHtml.add(new BasicNameValuePair("ismobile", "1"));
			paramForHtml.add(new BasicNameValuePair("cl", cl));
			paramForHtml.add(new BasicNameValuePair("height", height));
			paramForHtml.add(new BasicNameValuePair("width", width));
			paramForHtml.add(new BasicNameValuePair("format", "png"));
			paramForHtml.add(new BasicNameValuePair("clickmap", clickmap));
			paramForHtml.add(new BasicNameValuePair("domid", cl));

			HttpDownloader downloader = new HttpDownloader();
			int result = downloader.downFile(url, rptPath, downLoadFile,
					paramForHtml);

			if (result == 0) {
				// 当网络资源下载成功时
				// 开始从本地读取统计图字符串
				try {

					res = fu.readFile(fullPath);

				} catch (Exception e) {
					LogUtil.d("esenbi", "统计图资源错误！！！");
					LogsUtil.addExceptionLog(e.getMessage(),
							LogsUtil.getStackTrace(e));
				}

			}
		}
		return res;
	}
	


}
