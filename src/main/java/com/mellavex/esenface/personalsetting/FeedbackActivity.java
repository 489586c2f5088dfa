/*
 * Collects a contact email and feedback text, then posts them with app, server and device version
 * details to a feedback endpoint. The send button calls clickSendBtn, which checks the network,
 * reads the server version, validates the input, shows a progress dialog and starts runnable on a
 * new thread. runnable hands the HTTP result to handler, which runs on the main thread, dismisses
 * the dialog, reports success or failure and records the outcome. serverVersion and warVersion are
 * shared between clickSendBtn and the background thread, so getServerVersion must run before the
 * thread starts.
 */
package com.mellavex.esenface.personalsetting;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends BaseActivity {

	private EditText et_contact;
	private EditText et_content;

	/**
	 * These are filled by getServerVersion just before each send and read by runnable on the
	 * worker thread.
	 */
	private String serverVersion;
	private String warVersion;

	/**
	 * This is the what code of the single message runnable sends to handler.
	 */
	private static final int FEEDBACK_RESULT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_FEEDBACK_IO,"进入意见反馈");
		LogUtil.addLogItemToMap(LogUtil.ES_FEEDBACK_POST,"开始发意见反馈");
		
		EsenApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		et_contact = (EditText) findViewById(R.id.feed_contact);
		et_content = (EditText) findViewById(R.id.feed_content);
		
		Button sendBtn = (Button) findViewById(R.id.ok_btn);

		//设置键盘回车键失效
		et_contact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter key events on the contact field are consumed, so Enter does nothing there;
				// IME actions that arrive with no key event return false and keep their default
				// behaviour.
				return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});

        // 发送按钮点击事件处理
		sendBtn.setOnClickListener(new NoDoubleClickListener(){
			@Override
			public void onNoDoubleClick(View v) {
				clickSendBtn();
			}
		});

        // The content box gets 65% of the device height minus 50; for a height of 1000 that is
        // (1000-50)*0.65 = 617.5, cast down to 617.
        Util.setViewHeight(et_content, (int) ((Util.getDeviceHeight(FeedbackActivity.this)-50)*0.65));
		
	}
	
	/**
	 * 获取服务器端版本号
	 */
	private void getServerVersion(){
		// The stored value is split on '-'. "5.0-2.1" gives serverVersion "5.0" and warVersion
		// "2.1". A value with no dash becomes the war version and the server version is marked
		// unknown. A null or empty value marks both unknown, and anything after a second dash is
		// ignored.
		ServerDao dao=new ServerDao();
		String serverVersionFull=dao.getDefaultServerVersion();

		if(Util.isNullOrEmpty(serverVersionFull)){
			serverVersion="未知版本";
			warVersion="未知版本";
		}else {
			String[] versions=serverVersionFull.split("-");
			if(versions.length>=2){
				serverVersion=versions[0];
				warVersion=versions[1];
			}else{
				serverVersion="未知版本";
				warVersion=versions[0];
			}
		}

	}
	
	private void clickSendBtn() {

        // Offline, nothing is sent and only a toast is shown.
        if (!Constants.isNetConnect) {
            Util.showToast(this, "请连接网络");
        } else {

			// This runs before the thread starts so that runnable reads fresh version values.
			getServerVersion();
			
	        if (et_contact.getText() == null)
	        	return;
	        if (et_content.getText() == null)
	        	return;
	        
	        String contact = et_contact.getText().toString();
	        String content = et_content.getText().toString();

            // Both fields are required; the contact is checked first, so an empty form reports
            // only the missing contact.
            if (Util.isNullOrEmpty(contact)) {
                Util.showToast(this, "请输入联系方式");
                return;
            } else if (Util.isNullOrEmpty(content)) {
                Util.showToast(this, "请输入反馈内容");
                return;
            }
	        
	        // The contact must also pass isEmail, so a phone number is rejected.
	        if (!Util.isNullOrEmpty(contact) && !isEmail(contact)) {
	        	Util.showToast(this, "邮箱格式错误");
	        	return;
	        }
	        
	        Util.showProgressDialog(this, "提示", "发送中,请稍后...");
	        
	        // The network call runs off the main thread, and its result comes back only through
	        // handler.
	        new Thread(runnable).start();
        }
	}
	
	// 提交意见反馈
    Runnable runnable=new Runnable(){
        @Override
        public void run() {

			//向服务器提交意见反馈信息
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("act", "feedback"));
            params.add(new BasicNameValuePair("version", Util.getAppVersion(FeedbackActivity.this)));
            // Contact and content are read from the views again on the worker thread rather than
            // passed in from clickSendBtn.
            params.add(new BasicNameValuePair("email", et_contact.getText().toString()));
            params.add(new BasicNameValuePair("content", et_content.getText().toString()));
			params.add(new BasicNameValuePair("serverversion", serverVersion));
			params.add(new BasicNameValuePair("warversion", warVersion));
			params.add(new BasicNameValuePair("os", "android"));
			params.add(new BasicNameValuePair("model", android.os.Build.MODEL));
            // This blocks until the server answers; handler treats a null or empty result as a
            // connection timeout.
            String result = Util.getStringFromURL("http://feedback.example/app/mobproduct.do", params);

            Message msg=new Message();
            Bundle data=new Bundle();
            data.putString("result", result);
            msg.what=FEEDBACK_RESULT;
            msg.setData(data);
            // handler was created with the activity on the main thread, so handleMessage runs
            // there and may touch the UI.
            handler.sendMessage(msg);

        }
    };
	
	// 处理反馈提交结果
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case FEEDBACK_RESULT:
                    
                	Util.dismissProgressDialog();
                    
                	String result = msg.getData().getString("result");
                	// Only the exact reply "0" counts as success, and success leaves for
                	// PersonalSettingActivity.
                	if (!Util.isNullOrEmpty(result) && "0".equals(result)) {
                		Util.showToast(FeedbackActivity.this, "发送成功");

						Util.backKeyHandler(FeedbackActivity.this, PersonalSettingActivity.class);
                    	LogUtil.updateLogItemByOperId(LogUtil.ES_FEEDBACK_POST,"意见反馈成功");
                	}
                	else{
						Util.showToast(FeedbackActivity.this, "发送失败");
						// An empty reply is logged as a server timeout and any other reply as a
						// failed mail forward, both with the extra argument 3.
						if(Util.isNullOrEmpty(result)){
							LogUtil.updateLogItemByOperId(LogUtil.ES_FEEDBACK_POST,"意见反馈失败","连接服务器超时",3);
						}else {
							LogUtil.updateLogItemByOperId(LogUtil.ES_FEEDBACK_POST,"意见反馈失败","服务器转发邮件失败",3);
						}
                	}
                	
                	// The post log item opened in onCreate is written out whatever the outcome.
                	LogUtil.addLogItemToTable(LogUtil.ES_FEEDBACK_POST);
                	break;
                    default:
                        break;
            }
            super.handleMessage(msg);
        }
    };
    
    // 判断输入邮箱格式
    public static boolean isEmail(String strEmail) 
    { 
        String strPattern = "^([0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*@(([0-9a-zA-Z])+([-\\w]*[0-9a-zA-Z])*\\.)+[a-zA-Z]{2,9})$"; 
        Pattern p = Pattern.compile(strPattern); 
        Matcher m = p.matcher(strEmail); 
        return m.matches(); 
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
		// Like the on-screen back button, only the first back press navigates.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			Util.backKeyHandler(this, PersonalSettingActivity.class);
            overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);

			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}

	@Override
	public void onDestroy() {
		// Closes the page-entry log item opened in onCreate.
		LogUtil.addLogItemToTable(LogUtil.ES_FEEDBACK_IO);
		super.onDestroy();
	}

	@Override
	public void prePage() {
		Util.backKeyHandler(this, PersonalSettingActivity.class);
		overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
}
