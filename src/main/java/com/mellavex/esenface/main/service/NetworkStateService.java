/*
 * Keeps a repeating server ping running for as long as the service lives. onCreate runs `runnable`
 * once, and each ping result comes back to `mHandler` as a message code. `mHandler` updates
 * Constants.isNetConnect and the static isOnline flag, broadcasts the online state, may start a
 * background login whose result arrives on `handler`, and posts `runnable` again after 5, 10 or 30
 * seconds. The loop stops once onDestroy sets `destroyed` and removes pending posts.
 */
package com.mellavex.esenface.main.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.log.DeviceInfoHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkStateService extends Service {
	/**
	 * Static so other code can read it through getIsOnline without a service instance. Only
	 * SUCCESS_BROCAST and FAIL_BROCAST write it here, so each ping that ends in one of them
	 * overwrites any value set through setIsOnline.
	 */
	private static boolean isOnline;
	public final static int SHORT_PING_TIME = 5000;
	public final static int LONG_PING_TIME = 30000;

	/**
	 * These codes pass from the ping worker thread to `mHandler`. Each branch there picks the
	 * delay before the next ping.
	 */
	public static int SUCCESS_BROCAST = 1;
	public static int FAIL_BROCAST = 2;
	public static int LOGIN_HANDLER = 3;
	public static int LOGINBACKGROUND = 4;
	public static int NO_DEFSERVER = 5;
	public static int LATER_LOGIN = 6;

	private Context cxt;
	private boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The first ping starts right away. Every later ping is scheduled through `mHandler`.
		new Thread(runnable).start();
		this.cxt = this;
	}

	@Override
	public void onDestroy() {
		// `runnable` checks this flag. A ping already running can still post one more message, and
		// this flag stops that message from starting a new cycle.
		destroyed = true;
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that creates the
	 * service. This lets the branches below run on that thread while the network work runs on
	 * worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == SUCCESS_BROCAST) {
				Constants.isNetConnect = true;
				isOnline = true;
				sendBroadcast2BI();
				// When the server is reachable, the next ping waits 30 s. A failure gives a 5 s
				// retry.
				mHandler.postDelayed(runnable, LONG_PING_TIME);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.ONLINE_RECEIVER");
				intent.putExtra("online", true);
				sendBroadcast(intent);
			} else if (msg.what == FAIL_BROCAST) {
				Constants.isNetConnect = false;
				isOnline = false;
				sendBroadcast2BI();
				mHandler.postDelayed(runnable, SHORT_PING_TIME);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.ONLINE_RECEIVER");
				intent.putExtra("online", false);
				sendBroadcast(intent);

			} else if (msg.what == LOGIN_HANDLER) {
				// If the app is in the background, no login is attempted and the next ping waits
				// 30 s.
				if (Util.isApplicationBroughtToBackground(cxt)) {
					mHandler.postDelayed(runnable, LONG_PING_TIME);
				} else {
					LoginUtilHelper.getLoginInfo();
					// A login is tried only when the stored user id, password and server URL are
					// all non-empty. The result arrives later on `handler`, so an offline
					// broadcast goes out now.
					if (!Util.isNullOrEmpty(Constants.userId) && !Util.isNullOrEmpty(Constants.userPw)
							&& !Util.isNullOrEmpty(Constants.serverUrl))
						LoginUtilHelper.loginBackground(EsenApplication.getContext(), handler);
					mHandler.postDelayed(runnable, SHORT_PING_TIME * 2);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.ONLINE_RECEIVER");
					intent.putExtra("online", false);
					sendBroadcast(intent);
				}
			} else if (msg.what == LOGINBACKGROUND) {
				LoginUtilHelper.getLoginInfo();
				if (!Util.isNullOrEmpty(Constants.userId) && !Util.isNullOrEmpty(Constants.userPw)
						&& !Util.isNullOrEmpty(Constants.serverUrl))
					LoginUtilHelper.loginBackground(EsenApplication.getContext(), handler);
				mHandler.postDelayed(runnable, SHORT_PING_TIME * 2);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.ONLINE_RECEIVER");
				intent.putExtra("online", false);
				sendBroadcast(intent);
			} else if (msg.what == NO_DEFSERVER) {
				// This branch is reached only when neither a session nor a server URL is set, so
				// it just keeps polling every 5 s.
				mHandler.postDelayed(runnable, SHORT_PING_TIME);
			} else if (msg.what == LATER_LOGIN) {
				mHandler.postDelayed(runnable, SHORT_PING_TIME * 2);
			}
		};
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (!destroyed)
				doPingServer();
		}
	};

	public void doPingServer() {
		new Thread() {
			@Override
			public void run() {
				// Both values must be empty to skip the request. An empty session id with a set
				// URL falls through to the check below.
				if (Util.isNullOrEmpty(Constants.sessionId) && Util.isNullOrEmpty(Constants.serverUrl)) {
					mHandler.sendMessage(mHandler.obtainMessage(NO_DEFSERVER));
				} else {
					String url = Constants.serverUrl + "esmain/mobileplatform.do";
					HttpPost httpPost = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("act", "ping"));
					DeviceInfoHelper.setDeviceParams(params);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpParams httpParams = httpClient.getParams();
					// The login timeout is used for both connecting and reading, so a dead server
					// delays the result by up to that amount per stage.
					HttpConnectionParams.setConnectionTimeout(httpParams, Constants.LOGIN_TIME_OUT);
					HttpConnectionParams.setSoTimeout(httpParams, Constants.LOGIN_TIME_OUT);
					HttpResponse httpResponse = null;
					try {
						httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						// With no session cookie, no request is sent. A logged-in user triggers a
						// background login, and otherwise the next try waits 10 s.
						if (Constants.sessionId.equals("")) {
							if (Constants.isLogin) {
								mHandler.sendMessage(mHandler.obtainMessage(LOGINBACKGROUND));
							} else {
								mHandler.sendMessage(mHandler.obtainMessage(LATER_LOGIN));
							}
						} else {
							httpPost.setHeader("Cookie", "JSESSIONID=" + Constants.sessionId);
							httpResponse = httpClient.execute(httpPost);
							if (httpResponse.getStatusLine().getStatusCode() == 200) {
								String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
								if ("success".equals(result)) {
									// A success after being offline, with Constants.isLogin true,
									// re-logs in instead of just reporting online. For example, if
									// isNetConnect is false and the body is "success", the result
									// is LOGIN_HANDLER, not SUCCESS_BROCAST.
									if (Constants.isLogin && !Constants.isNetConnect) {
										mHandler.sendMessage(mHandler.obtainMessage(LOGIN_HANDLER));
									} else {
										mHandler.sendMessage(mHandler.obtainMessage(SUCCESS_BROCAST));
									}
								} else {
									// A 200 reply with any body other than "success" is treated as
									// an expired session.
									mHandler.sendMessage(mHandler.obtainMessage(LOGINBACKGROUND));
								}
							} else {
								if (Constants.isLogin && !Constants.isNetConnect) {
									mHandler.sendMessage(mHandler.obtainMessage(LOGINBACKGROUND));
								} else {
									doPingServerFail();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
						// Any exception, including from building the entity or reading the body,
						// is reported as offline.
						doPingServerFail();
					}
				}
			}
		}.start();
	}

	private void doPingServerFail() {
		mHandler.sendMessage(mHandler.obtainMessage(FAIL_BROCAST));
	}

	public static boolean isNetworkConnected(Context context) {
		// This checks only the device's active network, not the server. It returns false when no
		// network is active.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Receives the result of LoginUtilHelper.loginBackground: 1 marks the app connected and 0
	 * marks it disconnected, with a matching broadcast. It does not reschedule pings, because
	 * `mHandler` has already queued the next one.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Constants.isNetConnect = true;
				Intent intent = new Intent();
				intent.setAction("android.intent.action.ONLINE_RECEIVER");
				intent.putExtra("online", true);
				sendBroadcast(intent);
				break;
			case 0:
				Constants.isNetConnect = false;
				Intent intentFail = new Intent();
				intentFail.setAction("android.intent.action.ONLINE_RECEIVER");
				intentFail.putExtra("online", false);
				sendBroadcast(intentFail);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sent only from the SUCCESS_BROCAST and FAIL_BROCAST branches, so login outcomes never reach
	 * this receiver.
	 */
	public void sendBroadcast2BI() {
		Intent i = new Intent();
		i.setAction("esenmsg.inf");
		Bundle b = new Bundle();
		b.putBoolean("isonline", isOnline);
		i.putExtras(b);
		sendBroadcast(i);
	}

	public static boolean getIsOnline() {
		return isOnline;
	}

	public static void setIsOnline(boolean isOnline) {
		NetworkStateService.isOnline = isOnline;
	}

}
