/*
 * Base screen for the app's activities. It turns a quick rightward swipe into a call to the
 * subclass's prePage(), and it sends the task to the background when the HOME key arrives. It also
 * records a start/finish log entry when the app goes to the background and a start entry when the
 * app returns. The per-instance isActive flag pairs each background record with a single resume
 * record.
 */
package com.mellavex.esenface;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.util.Util;

public abstract class BaseActivity extends Activity {
	public GestureDetector mGestureDetector;
	/**
	 * Set false only when onStop finds the app in the background, so onResume logs a restart once
	 * per trip to the background.
	 */
	private boolean isActive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGestureDetector();
	}

	private void initGestureDetector() {
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			// 视图的处理
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// e1代表手指按下的点，e2代表手指松开的点
					// 如果纵向拖动大于一定值则忽略，velocityX代表手指的速度
					// 可以左右滑动视图
					if (Math.abs(e1.getRawY() - e2.getRawY()) > 100 || Math.abs(velocityX) < 150
							|| e1.getRawX() - e2.getRawX() > 200) {
						return true;
					}
					if (e2.getRawX() - e1.getRawX() > 200) {
						prePage();
						return true;
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		});
	}

	public abstract void prePage();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 使用mGestureDetector处理屏幕事件
		mGestureDetector.onTouchEvent(event);
		// The detector's result is ignored, so a handled fling does not change what this method
		// returns.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 禁掉按HOME的事件
			moveTaskToBack(false);// 应用退到后台
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Util.isRunningBackground(this)) {
			isActive = false;
			LogUtil.addLogItemToTable(LogUtil.ES_START_FINISH);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isActive) {
			isActive = true;
			LogUtil.addLogItemToMap(LogUtil.ES_START_FINISH, "开启移动平台");
		}

	}
}
