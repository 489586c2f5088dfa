/*
 * Lets the user switch the gesture password on or off and open GestureEditActivity to set or
 * change it. showSetBtn sets the switch and the set button from Util.isSetGesturePwd() before the
 * listener is attached. Because of that order, the initial setChecked call neither clears the
 * password nor logs a toggle. After that, switching off wipes the stored password and hides the
 * set button, while switching on only shows the button; the password itself is set in
 * GestureEditActivity.
 */
package com.mellavex.esenface.personalsetting.gesturepassword.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.util.util.Util;

/**
 * 手势密码设置详情界面
 */
public class GesturePasswordActivity extends BaseActivity {
	/**
	 * This holds the activity itself and is used as the context for navigation calls.
	 */
	private Context context;
	private Button setBtn;
	private Switch openBtn;
	
	/**
	 * Each user toggle writes its own log item straight to the table.
	 */
	CompoundButton.OnCheckedChangeListener listener= new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean check){
	        if(check){//开
	        	setBtn.setVisibility(View.VISIBLE);
	        	LogUtil.addLogItemToMap(LogUtil.ES_GESTUREPWD_OPEN, "打开手势密码");
	        	LogUtil.addLogItemToTable(LogUtil.ES_GESTUREPWD_OPEN,false);
	        }else{//关
	        	// Switching off overwrites the stored gesture password with an empty value at
	        	// once, with no confirmation.
	        	Util.setGesturePwd("");
	        	
	        	setBtn.setVisibility(View.INVISIBLE);
	        	LogUtil.addLogItemToMap(LogUtil.ES_GESTUREPWD_CLOSE, "关闭手势密码");
	        	LogUtil.addLogItemToTable(LogUtil.ES_GESTUREPWD_CLOSE,false);
	        }
	    } 
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_GESTUREPWD_IO,"进入手势密码");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		EsenApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.gesture_pwd);
		context = this;

		setBtn = (Button) findViewById(R.id.set_gpwd_btn);
		openBtn = (Switch)findViewById(R.id.gesturepwd_switcher);

		this.showSetBtn();
		// The listener is attached after showSetBtn so that the initial switch state is not
		// treated as a user toggle.
		openBtn.setOnCheckedChangeListener(listener);		
	}

	/**
	 * 是否要显示设置按钮
	 */
	private void showSetBtn() {	
		// On entry the switch reflects whether a password is stored, not the last toggle the user
		// made.
		if (!Util.isSetGesturePwd()) {
			setBtn.setVisibility(View.INVISIBLE);
			openBtn.setChecked(false);
		} else {
			setBtn.setVisibility(View.VISIBLE);
			openBtn.setChecked(true);
		}
	}
	

	/**
	 * 返回按钮
	 */
	public void backHandler(View view) {
		Util.backHandler(view, context, PersonalSettingActivity.class);
		overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);

		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval;
		// Only the first back press navigates; held or other keys use the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Util.backKeyHandler(context, PersonalSettingActivity.class);
            overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);

			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	/**
	 * 设置、修改手势密码
	 */
	public void setGesturePwd(View view) {
		// GestureEditActivity is started on top, and this page stays in the back stack beneath it.
		Intent intent = new Intent(context, GestureEditActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		LogUtil.addLogItemToTable(LogUtil.ES_GESTUREPWD_IO);
		super.onDestroy();
	}

	@Override
	public void prePage() {
		Util.backKeyHandler(context, PersonalSettingActivity.class);
		overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
}
