package com.mellavex.bi;

import android.app.Activity;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.util.Util;

/**
 * 移动分析界面的基类：记录程序切到后台、回到前台（同 BaseActivity、ReportActivity）
 */
public abstract class BIBaseActivity extends Activity {

	private boolean isActive = true;

	@Override
	protected void onStop() {
		super.onStop();
		// 判断APP是否在后台运行
		if (Util.isRunningBackground(this)) {
			isActive = false;
			LogUtil.addLogItemToTable(LogUtil.ES_START_FINISH);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从后台回到前台，重新开始计时
		if (!isActive) {
			isActive = true;
			LogUtil.addLogItemToMap(LogUtil.ES_START_FINISH, "开启移动平台");
		}
	}
}
