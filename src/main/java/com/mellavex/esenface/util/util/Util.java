/*
 * Gathers the app's shared helpers: string checks, MD5 password hashing, time differences, form
 * POSTs to the server, device and process queries, stored version and gesture-password values, and
 * dialogs and toasts. The login path starts with judgeServer, which clears Constants.sessionId and
 * posts the credentials through post. getLoginCode then turns the reply into a result code and
 * writes the user name, server version and server name into Constants. post keeps
 * Constants.sessionId up to date from the JSESSIONID cookie, so later getStringFromURL calls carry
 * the session that login obtained. The dialog helpers share the static progressDialog and
 * alertDialogBuilder fields.
 */
package com.mellavex.esenface.util.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.interletter.service.UpdateMsgService;
import com.mellavex.esenface.log.DeviceInfo;
import com.mellavex.esenface.log.DeviceInfoHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.util.constants.Constants;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 公共工具类
 */
public class Util {

	/** 集成应用的配置（assets 中的 JSON）：name, packagename, activityname, apkname, apkversion */
	private static final String INTEGRATE_APP_JSON = "www2/integrateapp.json";
	/** 手势密码（DESede 加密后）在 Constants.PLACE_GestruePwd 中的 key */
	private static final String Name_GestruePwd = "GestruePwd";
	/** 版本号的 SharedPreferences */
	private static final String PLACE_VERSION = "version";
	private static final String Name_VERSION = "version";
	/**
	 * Both getCurrentTime and timeBetween use this format, so strings passed to hoursBetween and
	 * daysBetween must have exactly this shape.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * At most one progress dialog is tracked: showProgressDialog dismisses the previous one before
	 * replacing it, and dismissProgressDialog always resets this to null.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Each alert helper reassigns this, then creates and shows its dialog at once, so the field
	 * only ever holds the last builder.
	 */
	private static AlertDialog.Builder alertDialogBuilder;

	// ---------------- 字符串 ----------------

	public static boolean isNullOrEmpty(String str) {
		// Only null and length 0 count as empty; a string of spaces is not empty here.
		return str == null || str.length() == 0;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static int str2int(String str, int def) {
		try {
			// Any parse failure gives def, including null, surrounding spaces or a value outside
			// the int range: "12" gives 12, but " 12" gives def.
			return Integer.parseInt(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean isMobileNO(String mobile) {
		// The whole string must be eleven digits, starting with 1 followed by a digit from 3 to 9;
		// a null argument makes Pattern.matches throw.
		return Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	public static boolean isEmail(String email) {
		// Pattern.matches requires the whole string to match. The local part must start and end
		// with a letter or digit, each domain label ends in a dot, and the last label is 2 to 9
		// letters.
		return Pattern.matches("^([0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*@(([0-9a-zA-Z])+([-\\w]*[0-9a-zA-Z])*\\.)+[a-zA-Z]{2,9})$", email);
	}

	/**
	 * html 中所有 img 标签的 src
	 */
	public static List<String> getImgStr(String html) {
		List<String> list = new ArrayList<String>();
		// Case-insensitive, and the quotes around the value are optional; the captured value stops
		// at a quote, whitespace or '>'. For example, <img class="a" src='b.png'> gives b.png.
		Matcher m = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE).matcher(html);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	// ---------------- MD5 和密码 ----------------

	/**
	 * MD5，小写十六进制
	 */
	public static String generateIdWithMd5Hash(String str) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(java.nio.charset.Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Each byte becomes two hex digits, high nibble first, so the result is always 32
			// characters. The & 0x0F strips the sign extension of negative bytes, so byte 0x0A
			// gives "0a" and byte -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}

	public static String getMD5Str(String str) {
		try {
			return generateIdWithMd5Hash(str);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.addExceptionLog(e.getMessage(), getStackTrace(e));
			// Callers, enctryptPw included, receive null when the MD5 algorithm is unavailable.
			return null;
		}
	}

	/**
	 * 密码加密（MD5），保存到 ta_server 并作为 pw 发给服务器
	 */
	public static String enctryptPw(String pw) {
		return getMD5Str(pw);
	}

	// ---------------- 时间 ----------------

	public static String getCurrentTime() {
		return new SimpleDateFormat(DATE_FORMAT).format(new java.util.Date());
	}

	public static int hoursBetween(String startTime, String endTime) throws ParseException {
		// Integer division truncates toward zero: 5999 seconds apart gives 1, and an endTime 90
		// minutes before startTime gives -1.
		return (int) (timeBetween(startTime, endTime) / (3600 * 1000));
	}

	public static int daysBetween(String startTime, String endTime) throws ParseException {
		// 47 hours apart gives 1 day, because the remainder is dropped as in hoursBetween.
		return (int) (timeBetween(startTime, endTime) / (24 * 3600 * 1000));
	}

	private static long timeBetween(String startTime, String endTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		// Both strings are parsed in the default time zone; text that does not start in
		// DATE_FORMAT throws ParseException to the caller.
		return sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime();
	}

	// ---------------- 网络请求 ----------------

	/**
	 * POST 表单（UTF-8），返回 HTTP 200 时的内容，失败返回 null
	 */
	public static String getStringFromURL(String url, List<NameValuePair> params) {
		// Sends Constants.sessionId, the session that judgeServer obtained through post; when it
		// is null or empty, no cookie header is sent.
		return post(url, params, Constants.sessionId);
	}

	/**
	 * 向服务器的 esmain/mobileplatform.do 提交（如注册设备），返回服务器的结果码
	 */
	public static int getLoginInfoFromServer(String url, List<NameValuePair> params, String sessionid) {
		// A base without a trailing slash gets one, so the request always goes to
		// base/esmain/mobileplatform.do.
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		String reply = post(url + "esmain/mobileplatform.do", params, sessionid);
		// post returns null for a non-200 status, a network failure or any exception; all of these
		// are reported as TIME_OUT.
		if (reply == null) {
			return LoginUtilHelper.TIME_OUT;
		}
		// The url passed here already ends in "/" and is stored as Constants.serverName when the
		// reply carries no server name.
		return getLoginCode(reply, url);
	}

	/**
	 * 用地址、用户和加密后的密码登录服务器，验证服务器是否可用
	 * @return result：结果码（同 LoginUtilHelper），sessionid，id：用户
	 */
	public static Map<String, Object> judgeServer(Context context, String addr, String userId, String encPwd) {
		int result;
		// The session is cleared first, so the emptiness check after parsing only sees a session
		// set by this login's own post.
		Constants.sessionId = "";
		// With no active connection no request is made, and the result is TIME_OUT.
		if (!isOpenNetwork(context)) {
			Constants.isNetConnect = false;
			result = LoginUtilHelper.TIME_OUT;
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", userId));
			params.add(new BasicNameValuePair("pw", encPwd));
			params.add(new BasicNameValuePair("act", "login"));
			// The device fields are appended to the same form as the credentials.
			DeviceInfoHelper.setDeviceParams(params);
			// Unlike getLoginInfoFromServer, addr is used as given and must already end in "/".
			// The null session sends no cookie, so the server answers with a fresh session.
			String reply = post(addr + "esmain/mobileplatform.do", params, null);
			if (reply == null) {
				Constants.isNetConnect = false;
				result = LoginUtilHelper.TIME_OUT;
			} else {
				Constants.isNetConnect = true;
				result = getLoginCode(reply, addr);
				// 没有会话时登录无效
				if (isNullOrEmpty(Constants.sessionId)) {
					// A success code without a JSESSIONID cookie is still turned into LOGIN_FAIL.
					result = LoginUtilHelper.LOGIN_FAIL;
				}
			}
		}
		// Callers read the keys "result" (Integer), "sessionid" and "id"; "sessionid" is "" when
		// the login produced no session.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", result);
		map.put("sessionid", Constants.sessionId);
		map.put("id", userId);
		return map;
	}

	/**
	 * 解析登录结果 "code;userName;serverVersion[;serverName]" 或 "code"（同 LoginUtilHelper）
	 */
	private static int getLoginCode(String reply, String serverUrl) {
		// An HTML page longer than 20 characters is treated as a failed login rather than parsed.
		if (reply.length() > 20 && reply.contains("<html>")) {
			return LoginUtilHelper.LOGIN_FAIL;
		}
		try {
			// A reply with no semicolon is the bare code, so "1" gives 1; text that is not a
			// number falls into the catch and gives LOGIN_FAIL.
			if (!reply.contains(";")) {
				return Integer.parseInt(reply);
			}
			// split drops trailing empty fields, so "0;u;" has only two parts and fails. "0;u;5.0"
			// gives code 0, user u, version 5.0, and serverUrl as the server name.
			String[] strs = reply.split(";");
			if (strs.length < 3) {
				return LoginUtilHelper.LOGIN_FAIL;
			}
			int code = Integer.parseInt(strs[0]);
			// These Constants are written for any well-formed reply, whatever its code.
			Constants.userName = strs[1];
			Constants.serverVersion = strs[2];
			Constants.serverName = strs.length >= 4 ? strs[3] : serverUrl;
			return code;
		} catch (NumberFormatException e) {
			LogUtil.addExceptionLog(e.getMessage(), getStackTrace(e));
			return LoginUtilHelper.LOGIN_FAIL;
		}
	}

	/**
	 * 带上会话 JSESSIONID 提交表单；服务器设置的 JSESSIONID 存入 Constants.sessionId
	 */
	private static String post(String url, List<NameValuePair> params, String sessionid) {
		// Stays null unless the server answers 200.
		String result = null;
		// A new client for every call: its cookie store starts empty, and the session travels only
		// in the header set below.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// LOGIN_TIME_OUT limits both connecting and each wait for data, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, Constants.LOGIN_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, Constants.LOGIN_TIME_OUT);
		try {
			HttpPost httpPost = new HttpPost(url);
			// The form body is UTF-8 encoded to match the UTF-8 decoding of the reply.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			if (!isNullOrEmpty(sessionid)) {
				// The session is sent as a raw Cookie header because this fresh client has no
				// stored cookies.
				httpPost.setHeader("Cookie", "JSESSIONID=" + sessionid);
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// The body of a non-200 reply is discarded, but the cookies of that reply are still
			// read below.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			}
			// The store holds only cookies from this response. If the server sets no JSESSIONID,
			// Constants.sessionId keeps its previous value.
			for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
				if ("JSESSIONID".equals(cookie.getName())) {
					Constants.sessionId = cookie.getValue();
				}
			}
		} catch (Exception e) {
			// Timeouts, unknown hosts and malformed URLs all end here; they are logged, and null
			// is returned.
			LogUtil.addExceptionLog(e.getMessage(), getStackTrace(e));
		} finally {
			// Runs on success and on failure, releasing the connections of this one-off client.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 设备网络是否打开
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and so false; a connected network does not mean the server
		// can be reached, which only post finds out.
		return info != null && info.isConnected();
	}

	/**
	 * 停止消息推送服务
	 */
	public static void stopMsgService(Context context) {
		context.stopService(new Intent(context, UpdateMsgService.class));
	}

	// ---------------- 设备 ----------------

	public static String getDeviceUuid(Context context) {
		return DeviceInfo.getInstance().getUuid();
	}

	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDeviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(float dpValue, Context context) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 7 dp at density
		// 1.5 is 10.5, plus 0.5 gives 11.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(float pxValue, Context context) {
		// Same rounding in reverse: 11 px at density 1.5 is about 7.33, plus 0.5 gives 7.
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 设备能否打电话
	 */
	public static boolean ableCall() {
		TelephonyManager tm = (TelephonyManager) EsenApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Needs both a phone radio and a SIM in the ready state; the application context is used,
		// so no Activity is needed.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static String getAppVersion(Context context) {
		try {
			// Returns the manifest's versionName; any lookup failure is logged and gives "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.addExceptionLog(e.getMessage(), getStackTrace(e));
			return "";
		}
	}

	public static String getFullAppVersion() {
		return getAppVersion(EsenApplication.getContext());
	}

	/**
	 * 当前最前面的 Activity 的类名
	 */
	public static String getCurrentActivityName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks only for the top task; on newer Android versions the list is limited to the
		// caller's own tasks.
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		return tasks.get(0).topActivity.getClassName();
	}

	/**
	 * 应用是否在后台（没有前台进程）
	 */
	public static boolean isRunningBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A missing process list counts as background.
		if (processes == null) {
			return true;
		}
		for (RunningAppProcessInfo process : processes) {
			// Only the process whose name equals the package name is checked.
			if (process.processName.equals(context.getPackageName())) {
				// Any importance other than IMPORTANCE_FOREGROUND counts as background, including
				// visible and service levels.
				return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	/**
	 * 最前面的任务是否不是本应用
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			// When the top task is unknown this answers false, the opposite default from
			// isRunningBackground.
			return false;
		}
		return !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}

	// ---------------- 版本和安装 ----------------

	/**
	 * 是否第一次安装（还没有保存过版本号）
	 */
	public static boolean isFirstInstall() {
		// Stays true until setVersionToSharedPreferences stores a non-empty version; if
		// getFullAppVersion returns "", it stays true.
		return isNullOrEmpty(getVersionFromSharedPreferences());
	}

	public static String getVersionFromSharedPreferences() {
		return getVersionPreferences().getString(Name_VERSION, "");
	}

	public static void setVersionToSharedPreferences() {
		// commit writes synchronously; its success result is not checked.
		getVersionPreferences().edit().putString(Name_VERSION, getFullAppVersion()).commit();
	}

	private static SharedPreferences getVersionPreferences() {
		return EsenApplication.getContext().getSharedPreferences(PLACE_VERSION, Context.MODE_PRIVATE);
	}

	public static boolean exsitAssetsFile(String fileName) {
		try {
			// The asset is opened only to probe that it exists; any exception, a missing file
			// included, gives false.
			EsenApplication.getContext().getAssets().open(fileName).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 读取 assets 中集成应用的配置，没有时为空 Map
	 */
	public static Map<String, String> getIntegrateAppFromJson() {
		Map<String, String> map = new HashMap<String, String>();
		if (!exsitAssetsFile(INTEGRATE_APP_JSON)) {
			return map;
		}
		try {
			InputStream is = EsenApplication.getContext().getAssets().open(INTEGRATE_APP_JSON);
			try {
				// The asset must hold one flat JSON object; getString turns each value into text,
				// so a number comes back as its string form.
				JSONObject obj = new JSONObject(FileUtil.inputStream2String(is));
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();
					// If a key fails partway, the catch only logs it, so the keys read before the
					// failure stay in the returned map.
					map.put(key, obj.getString(key));
				}
			} finally {
				// The stream is closed even when reading or parsing throws.
				is.close();
			}
		} catch (Exception e) {
			LogUtil.addExceptionLog(e.getMessage(), getStackTrace(e));
		}
		return map;
	}

	// ---------------- 手势密码 ----------------

	private static SharedPreferences getGesturePreferences() {
		// The same preferences also hold the error count and wait time that clearGesturePwdTime
		// resets.
		return EsenApplication.getContext().getSharedPreferences(Constants.PLACE_GestruePwd, Context.MODE_PRIVATE);
	}

	/**
	 * 保存手势密码（DESede 加密后），"" 为清除
	 */
	public static void setGesturePwd(String pwd) {
		getGesturePreferences().edit().putString(Name_GestruePwd, pwd).commit();
	}

	public static String getGesturePwd() {
		return getGesturePreferences().getString(Name_GestruePwd, "");
	}

	public static boolean isSetGesturePwd() {
		// An empty stored value counts as unset, which is how setGesturePwd("") turns the gesture
		// password off.
		return !isNullOrEmpty(getGesturePwd());
	}

	/**
	 * 清除手势密码的错误次数和等待时间
	 */
	public static void clearGesturePwdTime() {
		// Both values are reset in one commit.
		getGesturePreferences().edit().putLong(Constants.Name_GestruePwd_Waittime, 0)
				.putInt(Constants.Name_GestruePwd_ErrorCount, 0).commit();
	}

	// ---------------- 界面 ----------------

	public static void showToast(final Context context, final String msg) {
		Runnable r = new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		};
		// On the main thread the toast is shown at once; from any other thread it is posted to a
		// main-looper Handler, because a Toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public static void showProgressDialog(Context context, String title, String msg) {
		// Dismissing first keeps a second call from leaving the earlier dialog on screen with no
		// reference left to dismiss it.
		dismissProgressDialog();
		// ProgressDialog.show needs an Activity context, because the dialog attaches to that
		// Activity's window.
		progressDialog = ProgressDialog.show(context, title, msg);
	}

	public static void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// 所属的 Activity 已关闭
			e.printStackTrace();
		}
		// Cleared even when dismiss threw, so the next call starts fresh.
		progressDialog = null;
	}

	/**
	 * 确认对话框：确定执行 ok，取消关闭
	 */
	public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener ok) {
		alertDialogBuilder = new AlertDialog.Builder(context);
		// The cancel button has no listener, so it only closes the dialog; the back key also
		// closes it.
		alertDialogBuilder.setTitle(title).setMessage(msg).setPositiveButton("确定", ok)
				.setNegativeButton("取消", null).create().show();
	}

	/**
	 * 更新提示：确定执行 ok，取消执行 cancel，不能用返回键关闭
	 */
	public static void showUpdateAlertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton("确定", ok)
				.setNegativeButton("取消", cancel).create().show();
	}

	/**
	 * 没有网络时提示，并可进入网络设置
	 */
	public static void showConnectNetDialog(final Context context) {
		alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("").setMessage("网络未连接，是否进入网络设置？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Starts the wireless settings screen from the given context without
						// FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity.
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).create().show();
	}

	public static void sendMsg2Handler(String key, String value, int what, Handler handler) {
		// obtainMessage takes a pooled Message already targeted at handler; the receiver reads the
		// value with msg.getData().getString(key).
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putString(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 输入超过 max 个字时截掉并提示
	 */
	public static TextWatcher setMaxEditCount(final EditText editText, final int max, final Context context) {
		// The watcher is only returned; the caller must attach it with addTextChangedListener.
		return new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > max) {
					// Deleting inside afterTextChanged runs the watcher again, and that second
					// pass sees exactly max characters and stops. Pasting 15 characters with max
					// 10 keeps the first 10.
					s.delete(max, s.length());
					// Moves the cursor to the end of the shortened text.
					editText.setSelection(s.length());
					showToast(context, "最多只能输入" + max + "个字");
				}
			}
		};
	}

	public static void setViewHeight(View view, int height) {
		// getLayoutParams is null until the view has layout params, for example before it is added
		// to a parent, and then this line throws.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	public static void putAwaySoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token picks the window; a view that is not attached has no token, and
		// nothing is hidden.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	/**
	 * 返回到 cls 页面并关闭当前页面
	 */
	public static void backKeyHandler(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		// REORDER_TO_FRONT brings an existing instance of cls in the task to the front instead of
		// creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The current screen is finished right after, so context must be an Activity, or the cast
		// throws ClassCastException.
		context.startActivity(intent);
		((Activity) context).finish();
	}

	public static void backHandler(View view, Context context, Class<?> cls) {
		backKeyHandler(context, cls);
	}
}
