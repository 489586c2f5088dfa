/*
 * Keeps all BaseActivity behaviour for the BI screens and overrides prePage with an empty body, so
 * calling it does nothing.
 */
package com.mellavex.bi;

import com.mellavex.esenface.BaseActivity;

/**
 * 移动分析界面的基类：the platform's BaseActivity, which logs the app going to the background and coming back; the BI
 * screens have no previous page to fling to.
 */
public abstract class BIBaseActivity extends BaseActivity {

	@Override
	public void prePage() {
	}
}
