/*
 * Screen for setting a gesture password: the user draws a pattern twice, and a matching second
 * drawing is encrypted and saved. mFirstCode holds the first drawing, and a null value means the
 * screen is waiting for the first attempt. A mismatch, a save failure or the reset link all return
 * to that first step.
 */
package com.mellavex.esenface.personalsetting.gesturepassword.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.gesturepassword.GestureContentView;
import com.mellavex.esenface.personalsetting.gesturepassword.GestureDrawline;
import com.mellavex.esenface.util.util.DESede;
import com.mellavex.esenface.util.util.Util;

/**
 * 设置手势密码：绘制两次，一致则加密保存
 */
public class GestureEditActivity extends BaseActivity {

	// 提示文本
	private TextView mTextTip;

	// 重新设置
	private TextView mTextReset;

	// 手势密码显示控件
	private FrameLayout mGestureContainer;

	// 手势密码内容
	private GestureContentView mGestureContentView;

	// 第一次绘制的手势，为空表示还未绘制
	private String mFirstCode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView; requesting a window feature after content is set is not
		// allowed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit);
		EsenApplication.getInstance().addActivity(this);
		setUpViews();
	}

	private void setUpViews() {
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mTextReset = (TextView) findViewById(R.id.text_reset);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);

		// Shown only after a first pattern exists, since before that there is nothing to reset.
		mTextReset.setVisibility(View.INVISIBLE);
		mTextReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startOver();
			}
		});

		// Set mode with an empty password, so only onGestureCodeInput is ever called.
		mGestureContentView = new GestureContentView(this, false, "", new GestureDrawline.GestureCallBack() {

			@Override
			public void onGestureCodeInput(String inputCode) {
				if (mFirstCode == null) {
					// 第一次绘制：记下，等待确认
					mFirstCode = inputCode;
					// The first pattern is wiped at once so the user can draw the confirmation.
					mGestureContentView.clearDrawlineState(0L);
					mTextTip.setText("请再次绘制解锁图案");
					mTextReset.setVisibility(View.VISIBLE);
				} else if (inputCode.equals(mFirstCode)) {
					// The second drawing matches the first, so it is saved; the activity finishes
					// only if saving succeeds.
					saveGesturePwd(inputCode);
				} else {
					// 两次不一致：重新开始
					mFirstCode = null;
					// The 1.3 s delay leaves the mismatched pattern visible before it is cleared.
					mGestureContentView.clearDrawlineState(1300L);
					mTextReset.setVisibility(View.INVISIBLE);
					showError("与上一次绘制不一致，请重新绘制");
				}
			}

			@Override
			public void checkedSuccess() {

			}

			@Override
			public void checkedFail() {

			}
		});
		// 设置手势解锁显示到容器
		mGestureContentView.setParentView(mGestureContainer);
	}

	/**
	 * 加密保存手势密码（与 GestureVerifyActivity 解密用同一密钥）
	 */
	private void saveGesturePwd(String code) {
		try {
			// The key comes from DESede.getKey; the verifying screen must derive it the same way,
			// or the stored value cannot be decoded.
			String key = new DESede().getKey("GESTURE_KEY_SEED_PLACEHOLDER").toString();
			Util.setGesturePwd(DESede.encode(code, key));
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the screen returns to the first step, and nothing is logged as set.
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			mFirstCode = null;
			mGestureContentView.clearDrawlineState(0L);
			mTextReset.setVisibility(View.INVISIBLE);
			showError("手势密码设置失败，请重新绘制");
			return;
		}
		// Success is recorded in the operation log before the toast, and the screen then closes.
		LogUtil.addLogItemToMap(LogUtil.ES_GESTUREPWD_SET, "设置手势密码");
		LogUtil.addLogItemToTable(LogUtil.ES_GESTUREPWD_SET, false);
		Util.showToast(this, "手势密码设置成功");
		finish();
	}

	private void startOver() {
		// Same reset as after a mismatch, except that the neutral prompt is shown instead of an
		// error.
		mFirstCode = null;
		mGestureContentView.clearDrawlineState(0L);
		mTextReset.setVisibility(View.INVISIBLE);
		mTextTip.setText("请绘制解锁图案");
	}

	private void showError(String msg) {
		// The message is wrapped in a red font tag and rendered through Html.fromHtml.
		mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>" + msg + "</font>"));
		// 左右移动动画
		Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		mTextTip.startAnimation(shakeAnimation);
	}

	@Override
	public void prePage() {

	}
}
