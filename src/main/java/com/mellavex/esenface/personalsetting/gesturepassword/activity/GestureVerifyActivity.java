/*
 * Guards entry to EsenMainActivity with the stored gesture password and throttles repeated wrong
 * attempts. setUpViews decrypts the saved pattern and builds a GestureContentView whose callback
 * resets the error count on success. On failure it increments the count in shared preferences and,
 * from the third failure in a row, shows a blocking timed dialog. The error count and wait time
 * live in preferences so a lockout outlasts the app: exit() stores the remaining wait, and
 * onCreate reopens the dialog while both values still call for it.
 */
package com.mellavex.esenface.personalsetting.gesturepassword.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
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
import com.mellavex.esenface.login.activity.LoginActivity;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.personalsetting.gesturepassword.GestureContentView;
import com.mellavex.esenface.personalsetting.gesturepassword.GestureDrawline;
import com.mellavex.esenface.personalsetting.view.CustomTimingProgressDialog;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DESede;
import com.mellavex.esenface.util.util.Util;

/**
 * 手势密码验证
 */
public class GestureVerifyActivity extends BaseActivity implements
		View.OnClickListener {

	// 提示文本
	private TextView mTextTip;

	// 手势密码显示控件
	private FrameLayout mGestureContainer;

	// 手势密码内容
	private GestureContentView mGestureContentView;

	public final static String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";

	public final static String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * This is the number of failures allowed before a lockout starts, and also the offset in the
	 * wait formula.
	 */
	private int MaxErrorCount=3;//可继续错误的最大次数
	/**
	 * Set whenever the timed dialog opens; exit() measures the elapsed wait from it.
	 */
	private long startTime;//开始时间
	/**
	 * The field is static because showCustomtimeProgressDialog is static; each call stores a new
	 * dialog here.
	 */
	public static CustomTimingProgressDialog ctprogressdg;//计时对话框
	DialogInterface.OnKeyListener exitlistener=new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back on the timed dialog asks whether to quit the app. Returning false leaves the
			// key to the dialog, which setCancelable(false) keeps open.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				
				Util.showAlertDialog(GestureVerifyActivity.this, "", "确定要退出吗？", exitoklistener);
			}
			return false;
		}
	};
	DialogInterface.OnClickListener exitoklistener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	exit();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.addLogItemToMap(LogUtil.ES_GESTUREPWD_VERIFY,"开始验证手势密码");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_gesture_verify);
		EsenApplication.getInstance().addActivity(this);

        Util.dismissProgressDialog();
		
		preferences=this.getSharedPreferences(Constants.PLACE_GestruePwd, Context.MODE_PRIVATE);
		editor=preferences.edit();
		long waittime=preferences.getLong(Constants.Name_GestruePwd_Waittime, 0);//等待时间
		int gpwd_errorcount=preferences.getInt(Constants.Name_GestruePwd_ErrorCount, 0);//错误次数
		// Both conditions are needed: a leftover wait alone, or an error count below the limit,
		// does not lock the screen.
		if(waittime>0 && gpwd_errorcount>=MaxErrorCount){
			startTime=System.currentTimeMillis();
			showCustomtimeProgressDialog(this, waittime);
			ctprogressdg.setOnKeyListener(exitlistener);
		}
		
		// A failure while decrypting or building the view is logged instead of crashing the
		// activity.
		try {
			setUpViews();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }

	}
	public static void showCustomtimeProgressDialog(Context context,long time) {
		ctprogressdg=new CustomTimingProgressDialog(context,time);
		ctprogressdg.setTitle("");
		ctprogressdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// Neither back nor outside taps dismiss it, so the user either waits or exits.
		ctprogressdg.setCancelable(false);
		ctprogressdg.setCanceledOnTouchOutside(false);// 设置处于显示状态时屏幕其他地方无法被点击。
		ctprogressdg.show();
		
	}

	/**
	 * 初始化视图并解密已保存的手势密码
	 */
	private void setUpViews() throws Exception {
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		String gesturePwd=Util.getGesturePwd();
		DESede desede=new DESede();
		// Decoding yields the saved pattern only if it was encoded with a key derived the same
		// way.
		String key=desede.getKey("GESTURE_KEY_SEED_PLACEHOLDER").toString();
		gesturePwd=DESede.decode(gesturePwd, key);
		// The view receives the decoded pattern and reports each attempt through this callback.
		mGestureContentView = new GestureContentView(this, true, gesturePwd, new GestureDrawline.GestureCallBack() {

			@Override
			public void onGestureCodeInput(String inputCode) {

			}

			@Override
			public void checkedSuccess() {
				
				mGestureContentView.clearDrawlineState(0L);
				// A correct pattern resets the failure count, so the next lockout threshold starts
				// from zero again.
				editor.putInt(Constants.Name_GestruePwd_ErrorCount, 0);
				editor.commit();
				mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>"+"密码正确"+"</font>"));
				Intent intent = new Intent(GestureVerifyActivity.this, EsenMainActivity.class);
				startActivity(intent);
				finish();				
			}

			@Override
			public void checkedFail() {
				// The count is read from preferences rather than a field, so failures from earlier
				// sessions add up.
				int gpwd_errorcount=preferences.getInt(Constants.Name_GestruePwd_ErrorCount, 0);
				gpwd_errorcount++;
				editor=preferences.edit();
				editor.putInt(Constants.Name_GestruePwd_ErrorCount, gpwd_errorcount);
				editor.commit();
				//密码不一致，清除显示,并提示错误3次后要等待多长时间
				mGestureContentView.clearDrawlineState(1300L);
				mTextTip.setVisibility(View.VISIBLE);
				mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>"+"密码错误"+"</font>"));

				// 左右移动动画
				Animation shakeAnimation = AnimationUtils.loadAnimation(
						GestureVerifyActivity.this, R.anim.shake);
				mTextTip.startAnimation(shakeAnimation);
				if(gpwd_errorcount>=MaxErrorCount){
					// The wait doubles with each failure past the limit: the 3rd failure gives
					// 2^0*5 = 5, the 4th 10 and the 5th 20.
					long waittime=(long) (Math.pow(2, gpwd_errorcount-MaxErrorCount)*5);
					editor.putLong(Constants.Name_GestruePwd_Waittime, waittime);
					editor.commit();
					startTime=System.currentTimeMillis();
					showCustomtimeProgressDialog(GestureVerifyActivity.this, waittime);
					ctprogressdg.setOnKeyListener(exitlistener);
				}
			}
		});
		// 设置手势解锁显示到容器
		mGestureContentView.setParentView(mGestureContainer);
	}
	
	DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	// Confirming drops gesture verification and hands off to LoginActivity with the shared
        	// flag set and the reset extras.
        	Constants.isFromForgetPwd=true;
        	
        	Bundle bundle = new Bundle();
        	bundle.putString("loginflag", "fail");
        	bundle.putString("reset", "yes");
        	Intent loginintent = new Intent(GestureVerifyActivity.this, LoginActivity.class);
        	loginintent.putExtras(bundle);
        	startActivity(loginintent);
        	finish();
        }
    };



	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	/**
	 * 忘记管理器密码（手势密码）
	 * 
	 */
	public void forgetPwdHandler(View view) {
		Util.showAlertDialog(GestureVerifyActivity.this, "", "您希望清除手势密码并重新输入服务器密码吗？", oklistener);
	}
    
    private void exit(){
    	// Marks the session as logged out before the whole app closes.
    	Constants.isLogin=false;

		long waittime=preferences.getLong(Constants.Name_GestruePwd_Waittime, 0);
		if(waittime>0){
			// 扣除已等待的秒数
			int nowtime=(int)((System.currentTimeMillis()-startTime)/1000);
			waittime-=nowtime;
			editor.putLong(Constants.Name_GestruePwd_Waittime, waittime);
		}else{
			editor.putLong(Constants.Name_GestruePwd_Waittime, 0);
		}
		editor.commit();
		EsenApplication.getInstance().exit();
    }
	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always exits the app through exit(), and the key still goes on to the default
		// handling afterwards.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.dismissProgressDialog();
		// Writes out the verification log item opened in onCreate.
		LogUtil.addLogItemToTable(LogUtil.ES_GESTUREPWD_VERIFY);		
	}

	@Override
	public void prePage() {

	}
}
