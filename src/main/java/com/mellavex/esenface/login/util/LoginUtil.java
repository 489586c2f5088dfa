/*
 * Runs a login against a saved server and routes the user to the next screen from the result code.
 * loginToMain picks a server from ServerDao, and setLoginServer copies its fields into the static
 * Constants. A background thread then runs defServerLogin and posts the int code to handler on the
 * UI thread. handler switches on that code to open the main or gesture screen, the register page,
 * a dialog or the failure page, logging each outcome. The failure callback must be set before
 * loginToMain runs, which doLogin does, and context must be an Activity because it is cast and
 * finished.
 */
package com.mellavex.esenface.login.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.login.activity.LoginActivity;
import com.mellavex.esenface.login.activity.RegisterActivity;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.gesturepassword.activity.GestureVerifyActivity;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.Const4Phone;
import com.mellavex.esenface.util.constants.ConfConst;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.io.File;

/**
 * 登录核心帮助类
 * 
 */
public class LoginUtil {

	/**
	 * Used to start activities and cast to Activity for finish(), so it must be an Activity.
	 */
	private Context context;

	/**
	 * Invoked when credentials are missing and for codes -3, -1 and unknown codes, so it must be
	 * set before loginToMain or handler run.
	 */
	private IShowFailLoginPage IshowFailPage;

	private ServerDao serverdao = new ServerDao();

	/**
	 * url, userId and sessionid are filled by handler from the message bundle, falling back to
	 * Constants, and are forwarded to RegisterActivity.
	 */
	private String url;

	private String userId;

	private String sessionid;

	public LoginUtil(Context context) {
		this.context = context;
	}

	/**
	 * 跳转主界面
	 * 
	 * @param defaultFlag
	 *            0 使用默认服务器，1 使用待设为默认的服务器
	 */
	public void loginToMain(int defaultFlag) {
		Server loginServer = null;

		// Any flag other than 0 or 1 leaves loginServer null and leads to the server manager.
		if (defaultFlag == 0) {
			loginServer = serverdao.getDefaultServer();
		} else if (defaultFlag == 1) {
			loginServer = serverdao
					.getServerByServerId(Constants.idOfWillBeDefaultServer);
		}

		if (loginServer != null) {
			// Records the chosen server so a successful login in handler can make it the default.
			Constants.idOfWillBeDefaultServer = loginServer.getServerId();
			// 默认服务器信息添加到全局变量中
			setLoginServer(loginServer);
			// The login thread starts only when both user id and password are non-empty.
			if (!checkUserIdIsNull()) {
				new Thread(defServerLogin).start();
			}
		} else {

			// With no usable server the user is sent to the server manager and this activity
			// closes.
			Intent intent = new Intent(context, ServerManagerActivity.class);
			context.startActivity(intent);
			((Activity) context).finish();
		}
	}

	/**
	 * Returns true after dismissing the progress dialog and opening the failure page.
	 */
	private boolean checkUserIdIsNull() {
		// 用户名或密码为空时进入登录界面重新登录
		if (Util.isNullOrEmpty(Constants.userId)
				|| Util.isNullOrEmpty(Constants.userPw)) {
			Util.dismissProgressDialog();
			IshowFailPage.showFailLoginPage();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 默认服务器登录任务
	 */
	Runnable defServerLogin = new Runnable() {
		@Override
		public void run() {
			// The posted bundle carries only "returnData", so handler's url, id and sessionid fall
			// back to the Constants values.
			if (handler != null) {
				int returnData = defServerLogin();

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("returnData", returnData);
				msg.setData(data);
				handler.sendMessage(msg);
			}

		}
	};

	/**
	 * 设置登录默认服务器信息
	 * 
	 * @param loginServer
	 */
	public void setLoginServer(Server loginServer) {
		// 没有服务器时使用配置中的默认服务器
		String serverId = null;
		// With no server, one is built from ConfConst values; its id is hashed from URL plus user
		// id, so the same config yields the same id.
		if (loginServer == null) {
			try {
				serverId = Util.generateIdWithMd5Hash(ConfConst.YS_URL
						+ ConfConst.YS_USERID);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
			serverdao.setDefaultServer(serverId);

			// The configured password is passed through Util.enctryptPw before being stored in the
			// Server.
			String userPw = Util.enctryptPw(ConfConst.YS_USEPW);
			loginServer = new Server("", serverId, ConfConst.YS_SERVERNAME,
					ConfConst.YS_URL, ConfConst.YS_USERID, userPw);
		}
		Constants.serverUrl = loginServer.getServerUrl();
		if (!Constants.serverUrl.endsWith(File.separator)) {
			Constants.serverUrl = Constants.serverUrl + File.separator;
		}
		Constants.userId = loginServer.getUserId();
		// The user name is taken from the saved server only when offline.
		if (!Constants.isNetConnect) {
			Constants.userName = loginServer.getUserName();
		}
		// In the forgot-password flow the password is blanked, so checkUserIdIsNull sends the user
		// back to the login page.
		if (Constants.isFromForgetPwd) {
			Constants.userPw = "";
		} else {
			Constants.userPw = loginServer.getUserPw();
		}
		Constants.serverId = loginServer.getServerId();
		Constants.id = loginServer.getId();
	}

	public interface IShowFailLoginPage {
		public void showFailLoginPage();
	}

	public void setShowLoginFailPage(IShowFailLoginPage showLoginFailPage) {
		IshowFailPage = showLoginFailPage;
	}

	/**
	 * 登录默认服务器
	 * 
	 * @return int
	 */
	public int defServerLogin() {
		// Both branches overwrite this; -3 is the code handler treats as a timeout.
		int loginflag = -3;

		// 网络检测.如果网络不通转向离线
		if (Util.isOpenNetwork(context)) {
			loginflag = LoginUtilHelper.requestConnect(context);
			// A -3 from requestConnect becomes offline code 1 on the login index screen, 6 on the
			// server manager, and stays -3 for any other caller.
			String classname = context.getClass().getName();
			if (Const4Phone.CLASSNAME_LoginIndex.equals(classname)) {
				if (loginflag == -3) {
					Constants.isNetConnect = false;
					loginflag = 1;
				}
			} else if (Const4Phone.CLASSNAME_ServerManager.equals(classname)) {
				if (loginflag == -3) {
					Constants.isNetConnect = false;
					loginflag = 6;
				}
			}
		} else {
			// Without a network the result is 1 with isNetConnect false, so case 1 logs the
			// offline path.
			Constants.isNetConnect = false;
			loginflag = 1;
		}

		return loginflag;

	}

	/**
	 * 跳转到注册页面
	 */
	private void redirectToRegister() {

		// Passes the device uuid plus the url, id and sessionid captured by handler to the
		// register page.
		Intent intent = new Intent();
		intent.setClass(context, RegisterActivity.class);
		intent.putExtra("uuid", Util.getDeviceUuid(context));
		intent.putExtra("url", url);

		intent.putExtra("id", userId);

		intent.putExtra("sessionid", sessionid);

		context.startActivity(intent);

		((Activity) context).finish();
	}

	/**
	 * 主页面转入时清空自动刷新时间
	 */
	private void setDefaltPressTime() {
		// Removes per-server keys prefixed by Constants.serverId, e.g. id "abc" gives
		// "abcmainpresstime", plus the unprefixed "apppresstime".
		SharedPreferences lgSp = context.getSharedPreferences("login",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor lgSpEditor = lgSp.edit();
		lgSpEditor.remove(Constants.serverId + "mainpresstime");
		lgSpEditor.remove(Constants.serverId + "contactpresstime");
		lgSpEditor.remove(Constants.serverId + "msgpresstime");

		lgSpEditor.remove(Constants.serverId + "mainlasttime");
		lgSpEditor.remove(Constants.serverId + "msglasttime");
		lgSpEditor.remove(Constants.serverId + "contactflag");
		lgSpEditor.remove(Constants.serverId + "applicationlasttime");

		lgSpEditor.remove("apppresstime");

		lgSpEditor.commit();
	}

	/**
	 * 跳转到首页
	 */
	public void redirectToMain() {
		// 清空自动刷新时间
		setDefaltPressTime();
		Intent intent = new Intent();
		// When both calls return the same value this reduces to: gesture password set and not yet
		// gone to main, then open GestureVerifyActivity.
		if (Util.isSetGesturePwd()
				&& (!Constants.isGoneToMain || !Util.isSetGesturePwd())) {
			// 跳转手势密码
			intent.setClass(context, GestureVerifyActivity.class);
		} else {
			// 跳转首页
			intent.setClass(context, EsenMainActivity.class);
		}
		context.startActivity(intent);
		((Activity) context).finish();

	}

	private void showReRegisterDialog() {
		// "Re-apply" reopens the register page with the stored url, id and sessionid; "Cancel"
		// only dismisses.
		new AlertDialog.Builder(context).setTitle("提示").setMessage("当前设备上次的连接服务器申请已被服务器管理员拒绝！")
				.setPositiveButton("重新申请", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						redirectToRegister();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * 触发登陆后台方法
	 */
	public static void loginBackground(Context context, Handler handler) {
		// Delegates entirely to LoginUtilHelper with the caller's handler.
		LoginUtilHelper.loginBackground(context, handler);
	}

	/**
	 * 登陆处理handler
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int returnData = 0;
			Bundle data = msg.getData();
			// A message without "returnData" yields 0 and falls into the default failure branch.
			returnData = data.getInt("returnData");
			url = data.getString("url", Constants.serverUrl);

			userId = data.getString("id", Constants.userId);

			sessionid = data.getString("sessionid", Constants.sessionId);

			Util.dismissProgressDialog();
			switch (returnData) {

			// 登录成功
			case 1:
				// Success: clears the typed password, resets the fragment index, makes the chosen
				// server default and reloads Constants from it before navigating.
				Constants.inputPw = "";
				Constants.INDEX_OF_FRAGMENT = 0;
				// 当前服务器设置为默认服务器
				serverdao
						.setDefaultServer(Constants.idOfWillBeDefaultServer);
				// 刷新服务器信息
				setLoginServer(serverdao.getDefaultServer());
				// 跟新登录人信息
				LoginUtilHelper.updateVersionAndName();

				// After a forgot-password login the gesture password and its timing are cleared,
				// and the flag is reset.
				if (Constants.isFromForgetPwd) {
					Util.setGesturePwd("");
					Util.clearGesturePwdTime();
					Constants.isFromForgetPwd = false;
				}
				// 跳转首页
				redirectToMain();
				// Code 1 also covers the offline fallback, so the log depends on isNetConnect.
				if (Constants.isNetConnect) {
					LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
							"登录服务器成功");
				} else {
					LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
							"登录服务器失败", "查看离线数据");
				}
				break;
			// Timeout: toast, then the failure page.
			case -3:
				Util.dismissProgressDialog();
				Util.showToast(context, "请求服务器超时！");
				IshowFailPage.showFailLoginPage();
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "请求服务器超时");
				break;
			case -1:
				Util.dismissProgressDialog();
				Util.showToast(context,
						"理论上你不会看到这条信息，假如看到了请进行反馈问题，并告知机型，我们深表感谢！");
				IshowFailPage.showFailLoginPage();
				LogUtil.addLogItemToMap(
						LogUtil.ES_LOGIN_SERVER,
						"登录服务器",
						"登录服务器失败",
						"理论上你不会看到这条信息，假如看到了请进行反馈问题，并告知机型，我们深表感谢");
				break;
			// 离线登陆成功
			case 6:
				// 当前服务器设置为默认服务器
				serverdao
						.setDefaultServer(Constants.idOfWillBeDefaultServer);
				// 刷新服务器信息
				setLoginServer(serverdao.getDefaultServer());
				// 跳转首页
				redirectToMain();
				// Offline success (6) makes the chosen server default, reloads Constants and opens
				// main, skipping the password, fragment and gesture resets of case 1.
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "查看离线数据");
				break;

			// 执行注册逻辑
			case 2:
				// Code 2 sends the device to registration.
				redirectToRegister();
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "注册服务器");
				break;
			// Pending approval: only a toast, with no navigation.
			case 3:
				Util.dismissProgressDialog();
				Util.showToast(context, "当前设备正在等待服务器管理员审核,请退出稍后登录");
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "当前设备正在等待服务器管理员审核");
				break;
			case 4:
				Util.dismissProgressDialog();
				// Rejected registration: the dialog lets the user reapply.
				showReRegisterDialog();
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "设备审核不通过，重新请求注册");
				break;
			// Disabled device: only a toast, with no navigation.
			case 5:
				Util.dismissProgressDialog();
				Util.showToast(context, "当前设备已被服务器管理员禁用，没有权限连接至服务器！");
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "当前设备已被服务器管理员禁用，没有权限连接至服务器");
				break;
			// 登陆失败
			default:
				// Any unlisted code, including 0, is treated as a wrong user name or password.
				Util.showToast(context, "登录服务器失败,用户名或密码错误！");
				IshowFailPage.showFailLoginPage();
				LogUtil.addLogItemToMap(LogUtil.ES_LOGIN_SERVER, "登录服务器",
						"登录服务器失败", "登录服务器失败,用户名或密码错误");
				break;
			}
			// Runs after every branch, once the branch has added its item under ES_LOGIN_SERVER.
			LogUtil.addLogItemToTable(LogUtil.ES_LOGIN_SERVER);
		}
	};

	public void doLogin(int defaultFlag) {
		// 登录失败时返回登录界面
		IShowFailLoginPage showLoginFailPage = new IShowFailLoginPage() {

			@Override
			public void showFailLoginPage() {
				// The failure page reopens LoginActivity with loginflag "fail", using SINGLE_TOP,
				// and closes the current activity.
				Intent intent = new Intent(context, LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("loginflag", "fail");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
				((Activity) context).finish();
			}
		};
		// Installs the callback first, because loginToMain may call it synchronously via
		// checkUserIdIsNull.
		setShowLoginFailPage(showLoginFailPage);
		loginToMain(defaultFlag);
	}
}
