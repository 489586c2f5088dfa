/*
 * Shows a full-screen splash screen and prepares the app before leaving it. onCreate starts
 * NetworkStateService and runs initData, which clears old files when the stored version calls for
 * it, creates the root directory and the server and log tables, and builds a LoginUtil. It then
 * loads the app map and the log names. initUI posts a delayed message to welHandler, which after
 * three seconds either starts login through LoginUtil or opens GuideActivity on a first install.
 * onDestroy drops pending messages from both handlers.
 */
package com.mellavex.esenface.login.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.util.LoginUtil;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

public class IndexActivity extends BaseActivity {
	/**
	 * 延迟时间
	 */
	private static final long SPLASH_DELAY_MILLIS = 3000;
	/**
	 * The message codes that initUI posts to welHandler.
	 */
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	boolean isFirstIn = false;
	private Context context;
	private LoginUtil loginUtil;
	/**
	 * Handler:跳转到不同界面
	 */
	private Handler welHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on the main thread after the delay and relies on loginUtil having been built in
			// initData.
			case GO_HOME:
				loginUtil.doLogin(Constants.IS_DEFAULT_SERVER_fLAG);
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EsenApplication.getInstance().addActivity(this);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 隐藏状态栏
		// 定义全屏参数
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// 获得窗口对象
		Window myWindow = this.getWindow();
		// 设置Flag标识
		myWindow.setFlags(flag, flag);
		// Android requires window features such as the no-title request to be set before
		// setContentView is called.
		setContentView(R.layout.index);
		context = this;
		
		Intent netIntent=new Intent(context, NetworkStateService.class);
		startService(netIntent);
		
		// Must run before initUI, because initUI reads isFirstIn and the delayed GO_HOME message
		// uses the LoginUtil created here.
		initData();// 初始化数据
		((ImageView)findViewById(R.id.wel_index)).setImageResource(R.drawable.startclient);
		initUI();// 初始化界面
		
		Constants.appMap.clear();
		Constants.appMap = Util.getIntegrateAppFromJson();
		
		LogUtil.opNameMap.clear();
		LogUtil.getLogNameJson();
		// Only adds the start item to the in-memory log map; nothing here writes it to the log
		// table.
		LogUtil.addLogItemToMap(LogUtil.ES_START_FINISH, "开启移动平台");
	}

	/**
	 * 获取SD中的文件目录和判断是否第一次运行
	 */
	private void initData() {
		FileUtil file = new FileUtil();
		isFirstIn = Util.isFirstInstall();
		// Old files under the root and BI directories are removed only when no version was stored
		// and compareVersion("1.0.16", oldVersion) returns 1.
		String oldVersion = Util.getVersionFromSharedPreferences();
		// 若老版本版本号为空并且小于1.0.16，则删除掉之前所有的文件
		if (Util.isNullOrEmpty(oldVersion)
				&& CheckUpdateHelper.compareVersion("1.0.16", oldVersion) == 1) {
			// 删除掉根目录下的文件
			file.removeRootDir();
			// 删除掉bi目录下的文件
			file.removeBIRootDir();
		}
		// 老版本大于1.0.16的时候，不进行删除工作
		// 新老版本对比，如果相同说明已安装过，如果不同则将新版本号写入sharePreferences中
		if (CheckUpdateHelper.compareVersion(oldVersion,
				Util.getFullAppVersion()) != 0) {
			// Writes the running version whenever compareVersion reports any difference, so the
			// next start finds it stored.
			Util.setVersionToSharedPreferences();
		}
		// ROOT_PATH is set before the root directory is created, so later file code can use it.
		Constants.ROOT_PATH = file.getSDPATH();// 获取根目录的路径
		file.creatRootDir();// 创建应用的根目录
		// 创建连接存储数据库
		ServerDao serverdao = new ServerDao();
		serverdao.createServerTable();
		// 创建日志记录数据库
		LogDao logDao = new LogDao();
		logDao.createLogTable();
		
		loginUtil = new LoginUtil(context);
	}

	/**
	 * 延迟后跳转到登录或引导界面
	 */
	private void initUI() {
		if (!isFirstIn) {
			welHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			welHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
	}

	private void goGuide() {
		Intent intent = new Intent(IndexActivity.this, GuideActivity.class);
		startActivity(intent);
		// Finishing the splash keeps Back from returning to it.
		finish();
	}

	@Override
	public void prePage() {
	}

	@Override
	public void onDestroy() {
		// Messages still queued on the splash and login handlers are dropped so they do not run
		// after this activity is destroyed.
		welHandler.removeCallbacksAndMessages(null);
		if (loginUtil.handler != null) {// 防止内存泄露，移除所有的回调对象
			loginUtil.handler.removeCallbacksAndMessages(null);
			loginUtil.handler=null;
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// JPush is told of each resume here and of each pause below, so it follows the activity
		// lifecycle.
		JPushInterface.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
