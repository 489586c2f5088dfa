/*
 * Screen for adding a new server entry or editing an existing one. It collects an address, account
 * and password, and the submit button first logs out of the current server. When the local handler
 * receives a message with what 7, it calls setServer. setServer then validates the input on a
 * worker thread, checks it with Util.judgeServer, stores or updates the entry through ServerDao,
 * and forwards the outcome to the handler taken from LoginUtil. The string fields are shared
 * between the UI thread and that worker thread, which overwrites them on each run.
 */
package com.mellavex.esenface.personalsetting.server.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.login.util.LoginUtil;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;
import com.esensoft.CaptureActivity;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AddServerActivity extends BaseActivity {
	/**
	 * Handler code for empty-field notices; it is distinct from 1, 2, 30 and 7, which the handler
	 * also switches on.
	 */
	protected static final int NULL_NOTICE = 3;
	private Context context;
	private ServerDao serverdao;
	private LoginUtil loginUtil;
	/**
	 * Handler owned by LoginUtil; setServer sends the final login result here, while validation
	 * and duplicate notices go to the local handler.
	 */
	public Handler serverhandler;

	public final int REPEAT_SERVER_ADD = 30;
	public final int SUCCESS_SERVER_ADD = 1;
	public final int FAIL_SERVER_ADD = 2;
	private String id;
	private String serverAddr;
	private String userId;
	private String serverName;
	private String userPwd;
	/**
	 * Defaults to add mode; only an "actionflag" extra of "editserver" switches the screen to
	 * updating an entry.
	 */
	private String actionflag = "addserver";
	/**
	 * Set from an MD5 of address plus user id in setServer; it stays null if hashing throws.
	 */
	private String serverId = null;
	private String URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, otherwise the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		EsenApplication.getInstance().addActivity(this);
		setContentView(R.layout.addserver);
		context = this;
		loginUtil = new LoginUtil(context);
		serverhandler = loginUtil.handler;
		serverdao = new ServerDao();
		initUI();
		RelativeLayout addServerRL = (RelativeLayout) findViewById(R.id.addserver_rl);
		addServerRL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Util.putAwaySoftKeyboard(context, v);
				return false;
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			actionflag = bundle.getString("actionflag", "addserver");
		}
		// The edit branch can only be reached when extras exist, because actionflag changes only
		// when the bundle is non-null.
		if (actionflag.equals("editserver")) {
			serverName = bundle.getString("server_name");
			userPwd = bundle.getString("user_pwd");
			serverAddr = bundle.getString("server_addr");
			userId = bundle.getString("user_id");
			id = bundle.getString("id");
			TextView title = (TextView) findViewById(R.id.titlebar);
			// The stored password is not shown, so the user must type it again before saving.
			title.setText("修改服务器");
			((EditText) findViewById(R.id.edit_serveraddr))
					.setText(serverAddr);
			((EditText) findViewById(R.id.edit_userid)).setText(userId);
			((EditText) findViewById(R.id.edit_userpw)).setText("");
		} else {
			// Add mode may prefill the address from a "url" extra, and only this mode shows the
			// scan row.
			if (bundle != null) {
				URL = bundle.getString("url");
				((EditText) findViewById(R.id.edit_serveraddr)).setText(URL);
			}
			((LinearLayout) findViewById(R.id.ll_scan))
					.setVisibility(View.VISIBLE);
		}
		// Registers a failure callback that does nothing, so this screen stays as it is when login
		// fails.
		LoginUtil.IShowFailLoginPage showLoginFailPage = new LoginUtil.IShowFailLoginPage() {

			@Override
			public void showFailLoginPage() {
			}
		};
		loginUtil.setShowLoginFailPage(showLoginFailPage);
	}

	private void initUI() {
		// Focuses the address field and toggles the soft keyboard so typing can start at once.
		EditText view = (EditText) findViewById(R.id.edit_serveraddr);
		view.setFocusable(true);
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void backHandler(View view) {
		// Returns to ServerManagerActivity with the same slide animation as the hardware back key.
		Util.backHandler(view, context, ServerManagerActivity.class);
		overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back event, not on auto-repeats, and returns true so the default
		// finish is skipped.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			Util.backKeyHandler(context, ServerManagerActivity.class);
			overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the save flow; setServer itself is only called from the handler's case 7, after the
	 * progress dialog and logout here.
	 */
	public void addServerHandler(View view) throws Exception {
		Util.showProgressDialog(context, "", "正在验证,请稍等...");
		// 停止推送服务
		Util.stopMsgService(context);
		LoginUtilHelper helper = new LoginUtilHelper(context);
		helper.loginOut(handler, true);
		LogUtil.addLogItemToMap(LogUtil.ES_LOGOUT_SERVER, "退出登录服务器");
		LogUtil.addLogItemToTable(LogUtil.ES_LOGOUT_SERVER);
		Util.putAwaySoftKeyboard(context, view);
	}

	public void setServer() {
		// Runs on a new thread so judgeServer and the database work stay off the UI thread;
		// results come back only as handler messages.
		new Thread(new Runnable() {

			@Override
			public void run() {
				serverAddr = ((EditText) findViewById(R.id.edit_serveraddr))
						.getText().toString();
				userId = ((EditText) findViewById(R.id.edit_userid)).getText()
						.toString();
				userPwd = ((EditText) findViewById(R.id.edit_userpw)).getText()
						.toString();
				// A non-blank password is encrypted before use; a blank one is left as typed and
				// is then caught by validation.
				if (!Util.isNullOrEmpty(userPwd.trim())) {
					userPwd = Util.enctryptPw(userPwd);
				}

				try {
					serverId = Util.generateIdWithMd5Hash(serverAddr + userId);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}

				// When a field is empty, validation posts a notice and the thread simply ends.
				if (!validateIsNullData(serverAddr, userId, userPwd)) {
					serverAddr = serverAddr.trim();
					userId = userId.trim();
					userPwd = userPwd.trim();
					if (!serverAddr.endsWith(File.separator)) {
						serverAddr = serverAddr + File.separator;
					}
					Map<String, Object> map = Util.judgeServer(context,
							serverAddr, userId, userPwd);
					int loginflag = (Integer) map.get("result");
					// In add mode serverName is never set from extras, so it falls back to the
					// default "未知服务器".
					if (Util.isNullOrEmpty(serverName)) {
						serverName = "未知服务器";
					}
					serverName = serverName.trim();
					if (loginflag == 1 || loginflag == 2) {
						Boolean isSuccessAdd = false;
						// Add inserts a row and takes the new row id from the DAO; edit rewrites
						// the row with the id passed in the extras.
						if (actionflag.equals("addserver")) {
							Map<String, Object> servermap = serverdao
									.addServer(serverId, serverName,
											serverAddr, userId,
											Constants.userName,
											userPwd, Constants.notDefaltServer,
											Constants.serverVersion);
							isSuccessAdd = (Boolean) servermap
									.get("isSuccessAdd");
							id = (String) servermap.get("id");
						} else {
							Server server = new Server(id, serverId,
									serverName, serverAddr, userId, userPwd);
							server.setUserName(Constants.userName);
							isSuccessAdd = serverdao.updateServer(server);
						}
						// Set whether or not the store succeeded.
						Constants.idOfWillBeDefaultServer = serverId;
						// On success the bundle carries the id from judgeServer's map, not the DAO
						// id. A failed store is reported as a duplicate.
						if (isSuccessAdd
								&& (loginflag == 1 || loginflag == 2)) {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putInt("returnData", loginflag);
							data.putString("url", serverAddr);
							data.putString("sessionid",
									(String) map.get("sessionid"));
							data.putString("id", (String) map.get("id"));
							msg.setData(data);
							serverhandler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(REPEAT_SERVER_ADD);
						}
					} else {
						// Any other judgeServer result is forwarded with only its code.
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt("returnData", loginflag);
						msg.setData(data);
						serverhandler.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	// Returns true and posts a notice if any of the inputs is empty.
	protected boolean validateIsNullData(String serveraddr, String userId,
			String pw) {
		// Fields are checked in order, so only the first missing one produces a notice, for
		// example the address before the account.
		boolean flag = true;
		if (Util.isNullOrEmpty(serveraddr)) {
			Util.sendMsg2Handler("content", "请输入地址", NULL_NOTICE,
					handler);
		} else if (Util.isNullOrEmpty(userId)) {
			Util.sendMsg2Handler("content", "请输入账号", NULL_NOTICE,
					handler);
		} else if (Util.isNullOrEmpty(pw)) {
			Util.sendMsg2Handler("content", "请输入密码", NULL_NOTICE,
					handler);
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Created during field initialisation, so it runs on the thread that constructs the activity.
	 * After every message, including case 7, both add and update log items are written to the
	 * table.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUCCESS_SERVER_ADD:
				Util.dismissProgressDialog();
				Util.showToast(context, "添加成功");
				// One handler serves both modes, so the add and update log entries are both
				// updated here.
				LogUtil.updateLogItemByOperId(LogUtil.ES_SM_ADD,"添加服务器成功");
				LogUtil.updateLogItemByOperId(LogUtil.ES_SM_UP, "更新服务器成功");
				break;
			case FAIL_SERVER_ADD:
				Util.dismissProgressDialog();
				Util.showToast(context, "验证失败，请输入正确的登录内容");
				LogUtil.updateLogItemByOperId(LogUtil.ES_SM_ADD,"添加服务器失败","服务器地址或用户名或密码错误",3);
				LogUtil.updateLogItemByOperId(LogUtil.ES_SM_UP, "更新服务器失败","服务器地址或用户名或密码错误",3);
				break;
			case REPEAT_SERVER_ADD:
				Util.dismissProgressDialog();
				Util.showToast(context, "不能重复添加！");
				LogUtil.updateLogItemByOperId(LogUtil.ES_SM_ADD,"添加服务器失败","不能重复添加服务器",3);
				LogUtil.updateLogItemByOperId(LogUtil.ES_SM_UP, "更新服务器失败","不能重复添加服务器",3);
				break;
			case NULL_NOTICE:
				Util.dismissProgressDialog();
				Bundle noticeBundle = msg.getData();
				if (null != noticeBundle) {
					String content = noticeBundle.getString("content");
					Util.showToast(context, content);
				}
				break;
			// Starts the worker in setServer; no progress dialog is dismissed here, because the
			// worker's later message does that.
			case 7:
				setServer();
				break;
			default:
				Util.dismissProgressDialog();
				break;
			}
			LogUtil.addLogItemToTable(LogUtil.ES_SM_ADD);
			LogUtil.addLogItemToTable(LogUtil.ES_SM_UP);
		};
	};

	@Override
	public void prePage() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void qrcodeHandler(View v) {
		// Finishes this screen so it is not kept on the back stack under the scanner.
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 键盘自动收起
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

}
