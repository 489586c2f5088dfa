/*
 * Logs the app into the configured server and keeps the login state in static Constants fields.
 * getLoginInfo copies the default server, or one built from ConfConst values, into Constants.
 * requestConnect then posts the credentials and device parameters to the server's
 * mobileplatform.do endpoint, and handLoginReturnData turns the reply and cookies into a result
 * code and session id. loginBackground runs getLoginInfo on the caller's thread and the connect
 * step on a worker thread, then reports the outcome through a Handler. doLoginOut,
 * doGetServerVersion and updateVersionAndName work with the same endpoint or with the stored
 * default server.
 */
package com.mellavex.esenface.login;

import android.content.Context;
import android.os.Handler;

import com.mellavex.esenface.log.DeviceInfoHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.ConfConst;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LoginUtilHelper {
	public Context context;
	/**
	 * Result codes from requestConnect: the negative ones are set here on failure, and any other
	 * value is the number the server sent back.
	 */
	public final static int GET_UUID_FAIL = -1;
	public final static int LOGIN_FAIL = -2;
	public final static int TIME_OUT = -3;
	public final static int LOGIN_SUCCESS = 1;
	public final static int REGISTER = 2;
	public final static int WAIT_VERITY = 3;
	public final static int REREGISTER = 4;
	public final static int FORBIDDEN = 5;
	public static final int OFFLINE_DIALOG = 6;
	/**
	 * DO_LOGIN and DO_ONLY_LOGIN_OUT are the message codes doLoginOut sends to its handler.
	 */
	public static final int DO_LOGIN = 7;
	public static final int DO_ONLY_LOGIN_OUT = 8;
	public static final int LOGINOUT_USER = 1;
	public static final int LOGINOUT_APP = 2;
	public LoginUtilHelper(Context context) {
		this.context = context;
	}
	public static void loginBackground(final Context context,final Handler backgroundHandler) {
		// Runs on the calling thread before the worker starts, so the Constants fields that
		// requestConnect reads are already filled.
		LoginUtilHelper.getLoginInfo();
		new Thread(new Runnable() {
			public void run() {
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器");
				int loginflag;
				loginflag = requestConnect(context);
				if (loginflag != LOGIN_SUCCESS) {
					// Message 0 covers every code other than LOGIN_SUCCESS, including REGISTER,
					// WAIT_VERITY and TIME_OUT.
					backgroundHandler.sendEmptyMessage(0);// 登录没有成功
					LogUtil.updateLogItemByOperId(LogUtil.ES_LOGIN_SERVER, "登录服务器失败");
				} else {
					backgroundHandler.sendEmptyMessage(1);
					LogUtil.updateLogItemByOperId(LogUtil.ES_LOGIN_SERVER, "登录服务器成功");
				}
				// The log item is first added to the map, then updated with the outcome, and only
				// then written to the table.
				LogUtil.addLogItemToTable(LogUtil.ES_LOGIN_SERVER);
			}
		}).start();
	}
	public static void getLoginInfo() {
		// 得到默认的服务器，若没数据，则使用配置文件中的信息
		ServerDao serverDao = new ServerDao();
		Server server = serverDao.getDefaultServer();
		if (server == null) {
			String serverId = null;
			try {
				// If hashing throws, serverId stays null and that null is passed on to
				// setDefaultServer and to the new Server.
				serverId = Util.generateIdWithMd5Hash(ConfConst.YS_URL + ConfConst.YS_USERID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			serverDao.setDefaultServer(serverId);
			String userPw = Util.enctryptPw(ConfConst.YS_USEPW);
			server = new Server("", serverId, ConfConst.YS_SERVERNAME,
					ConfConst.YS_URL, ConfConst.YS_USERID, userPw);
		}
		Constants.serverUrl = server.getServerUrl();
		if (!Constants.serverUrl.endsWith(File.separator)) {
			Constants.serverUrl = Constants.serverUrl + File.separator;
		}
		Constants.userId = server.getUserId();
		Constants.userPw = server.getUserPw();
		Constants.serverId = server.getServerId();
		Constants.serverName = server.getServerName();
		Constants.id = server.getId();
	}
	public static int requestConnect(Context context) {
		// Cleared first so that any failure below leaves no session id from an earlier login.
		Constants.sessionId = "";
		if (Constants.serverUrl == null) {
			return LOGIN_FAIL;
		}
		if (!Constants.serverUrl.endsWith(File.separator)) {
			Constants.serverUrl = Constants.serverUrl + File.separator;
		}
		String url = Constants.serverUrl + "esmain/mobileplatform.do"; // 访问地址
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", Constants.userId));
		params.add(new BasicNameValuePair("pw", Constants.userPw));
		params.add(new BasicNameValuePair("act", "login"));
		DeviceInfoHelper.setDeviceParams(params);
		String flag;
		int result;
		// The same limit applies to connecting and to waiting for data.
		int timelimit = Constants.LOGIN_TIME_OUT; // 超时时间
		// LOGIN_FAIL is the starting value handed to handLoginReturnData, which keeps it when the
		// reply carries no parsable code.
		result = LOGIN_FAIL;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timelimit);
		HttpConnectionParams.setSoTimeout(httpParams, timelimit);
		HttpResponse httpResponse = null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 is reported as TIME_OUT, the same as an exception.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Constants.isNetConnect = true;// 网络访问成功
				flag = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				result = handLoginReturnData(
						flag, result, httpClient);
			} else {
				Constants.isNetConnect = false;// 网络访问失败，server down
				result = TIME_OUT;
			}

		} catch (Exception e) {
			Constants.isNetConnect = false;// 网络访问失败，server down
			result = TIME_OUT;
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		return result;
	}
	private static int handLoginReturnData(String flag,
			int result, DefaultHttpClient httpClient) {
		// A reply longer than 20 characters that contains "<html>" is taken as a page rather than
		// a login code and fails at once.
		if (flag != null && flag.length() > 20 && flag.contains("<html>")) {
			result = LOGIN_FAIL;
			return result;
		}
		// The expected form is "code;userName;serverVersion[;serverName]". For example, "1;u1;2.0"
		// gives result 1, userName "u1", serverVersion "2.0" and serverName set to serverUrl. With
		// fewer than three parts the incoming result is kept.
		if (flag != null && flag.contains(";")) {
			String[] strs = flag.split(";");
			if (strs.length >= 3) {
				try {
					result = Integer.parseInt(strs[0]);
				} catch (Exception e) {
					result = LOGIN_FAIL;
					LogUtil.addExceptionLog(e.getMessage(),
							Util.getStackTrace(e));
					return result;
				}
				Constants.userName = strs[1];// 存储用户名
				Constants.serverVersion = strs[2];// 存储服务器版本
				if (strs.length >= 4) {
					Constants.serverName = strs[3];
				} else {
					Constants.serverName = Constants.serverUrl;
				}
			}
		} else if (flag != null) {
			// A bare number such as "2" becomes the result directly, which here is REGISTER.
			try {
				result = Integer.parseInt(flag);
			} catch (NumberFormatException e) {
				LogUtil.addExceptionLog(e.getMessage(),
						Util.getStackTrace(e));
				result = LOGIN_FAIL;
				return result;
			}
		} else {
			result = LOGIN_FAIL;
			return result;
		}
		// A parsed code still becomes LOGIN_FAIL when the client holds no cookies; otherwise
		// sessionId is the value of the JSESSIONID cookie.
		CookieStore mCookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = mCookieStore.getCookies();
		if (cookies.isEmpty()) {
			result = LOGIN_FAIL;
		} else {
			// Only a cookie named JSESSIONID sets sessionId. If several match, the last one wins;
			// if none match, sessionId stays as requestConnect cleared it.
			for (int i = 0; i < cookies.size(); i++) {
				// 将cookie中的sessionId取出来，以后访问都需要以String形式传到服务器
				if ("JSESSIONID".equals(cookies.get(i).getName())) {
					Constants.sessionId = cookies.get(i).getValue();
				}
			}
		}
		return result;
	}
	/**
	 * doLoginOut runs on a new thread, so the handler receives its message from that thread.
	 */
	public void loginOut(final Handler handler ,final boolean isDoLogin){
		new Thread(new Runnable() {
			public void run() {
				doLoginOut(handler ,isDoLogin);
			}
		}).start();
	}
	protected void doLoginOut(Handler handler ,boolean isDologin) {
		ServerDao serverdao = new ServerDao();
		Server server = serverdao.getDefaultServer();
		String serverUrl = null;
		if(server!=null){
			serverUrl = server.getServerUrl();
		}
		// The stored URL is used as it is, so it must already end with a separator; the reply to
		// the loginout request is ignored.
		if(!Util.isNullOrEmpty(serverUrl)){
			String url = serverUrl + "esmain/mobileplatform.do";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("act", "loginout"));
			Util.getStringFromURL(url, params);
		}
		// The default server is cleared and the session fields are reset whether or not the
		// request was sent or succeeded.
		serverdao.clearDefServer();
		// 还原默认设置
		Constants.serverUrl = "";
		Constants.sessionId = "";
		Constants.isLogin = false;
		// isDologin chooses whether the receiver is told to log in again or only that logout is
		// done.
		if(isDologin){
			handler.sendEmptyMessage(LoginUtilHelper.DO_LOGIN);
		}else{
			handler.sendEmptyMessage(LoginUtilHelper.DO_ONLY_LOGIN_OUT);
		}
	}
	public void getServerVersion(final String serverUrl){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String serverVersion = doGetServerVersion(serverUrl);
				ServerDao serverDao = new ServerDao();
				// The version is stored only when the request returned a non-empty string.
				if(!Util.isNullOrEmpty(serverVersion)){
					serverDao.updateDefServerVersion(serverVersion);
				}
			}
		}).start();
	}
	public static String doGetServerVersion(String serverurl) {
		// The caller's URL must already end with a separator, since none is added here.
		String url = serverurl + "esmain/mobileplatform.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getserverversion"));
		String version = Util.getStringFromURL(url, params);
		return version;		
	}
	/**
	 * Writes serverVersion and serverName from Constants to the default server record and skips
	 * empty values; serverName may come from getLoginInfo or from the login reply.
	 */
	public static void updateVersionAndName(){
		ServerDao dao = new ServerDao();
		if(!Util.isNullOrEmpty(Constants.serverVersion)){
			dao.updateDefServerVersion(Constants.serverVersion);
		}
		if(!Util.isNullOrEmpty(Constants.serverName)){
			dao.updateDefServerName(Constants.serverName);
		}
	}
}
