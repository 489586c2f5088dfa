/*
 * Shows a static about page from the app's bundled assets in a WebView. The on-screen back button,
 * the hardware back key and prePage all return the user to PersonalSettingActivity with the same
 * right-to-left slide animation. An entry log item is opened in onCreate and written out in
 * onDestroy.
 */
package com.mellavex.esenface.personalsetting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.util.util.Util;

/**
 * 关于我们Activity
 * 
 */
public class AboutActivity extends BaseActivity {
	
	// 创建时调用
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_ABOUTUS_IO,"进入关于我们");
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		EsenApplication.getInstance().addActivity(this);
		setContentView(R.layout.about);
		
		WebView wv = (WebView) findViewById(R.id.about_txt);
		wv.loadUrl("file:///android_asset/www2/web/about.html");
		// A colour of 0 is fully transparent ARGB, so the layout behind the page shows through.
		wv.setBackgroundColor(0); // 设置背景色

	}
	
	/**
	 * 返回按钮
	 * @param view
	 */
	public void backHandler(View view) {
        Util.backHandler(view, this, PersonalSettingActivity.class);
        overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}
	
	// 监听back按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval;
		// Only the first key-down with repeat count 0 navigates, so holding back does not navigate
		// again and again; every other key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Util.backKeyHandler(this, PersonalSettingActivity.class);
            overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);

			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}
	
	// 销毁时调用
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.addLogItemToTable(LogUtil.ES_ABOUTUS_IO);
	}

	@Override
	public void prePage() {
		Util.backKeyHandler(this, PersonalSettingActivity.class);
		overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The gesture detector sees every touch first, and the event still goes on to normal
		// dispatch.
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
}
