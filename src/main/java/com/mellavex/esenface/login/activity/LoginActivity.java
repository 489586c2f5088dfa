/*
 * Drives the login screen. When the intent carries a "needaction" intent, it only forwards that
 * intent to another activity, adding the stored server URL, user id and DESede-encoded password,
 * and then finishes. Otherwise it starts an update check, registers a receiver for
 * download-progress broadcasts, and then either logs in straight away through LoginUtil or shows
 * the login form. The form writes its input into the static fields of Constants, and a background
 * thread posts the connect result to the handler owned by LoginUtil. The progress dialog and the
 * receiver list are shared with the receiver, which unregisters itself when the download
 * completes.
 */
package com.mellavex.esenface.login.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.login.util.LoginUtil;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
import com.mellavex.esenface.util.constants.ConfConst;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DESede;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面
 *
 */
public class LoginActivity extends BaseActivity
{
	private ProgressDialog pbarDialog;
	private Context context;
	private LoginUtil loginUtil;
	/**
	 * Given to loginUtil so that it can switch this activity back to the login form.
	 */
	private LoginUtil.IShowFailLoginPage IshowFailPage;
	/**
	 * Taken from loginUtil in initLoginFailInfo, so results posted by reLoginRunnable are handled
	 * by LoginUtil's handler rather than here; set to null in onDestroy.
	 */
	private Handler handler;
	/**
	 * Read from the "reset" extra; "yes" makes showLoginFailInfo leave the password field empty
	 * instead of refilling it.
	 */
	private String reset="";
	/**
	 * "fail" shows the form at once; any other value tries automatic login, and a missing extras
	 * bundle counts as "success".
	 */
	private String loginflag;
	/**
	 * Holds registered receivers so that both onDestroy and the receiver itself can unregister
	 * them; entries are cast back to DownloadProgressReceiver on use.
	 */
	private List<Object> receiverlist;
	
	private ServerDao serverdao;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set; setContentView only happens
		// later, in showLoginPageInfo.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		EsenApplication.getInstance().addActivity(this);
		context = this;
		serverdao = new ServerDao();
		// On the forwarding path none of the fields below are initialised, so onDestroy sees a
		// null receiverlist and handler.
		if(shouldAction()){
			action2Others();
		}else{
		
			
			// Must run before the branch below, which calls loginUtil.loginToMain.
			initLoginFailInfo();
			pbarDialog = new ProgressDialog(context);// 进度条
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// STYLE_HORIZONTAL长度带进度;
			pbarDialog.setMessage("正在下载数智精灵...");
			pbarDialog.setCancelable(false);
			pbarDialog.setIndeterminate(false);
			pbarDialog.setProgress(100);
			// Placeholder text that DownloadProgressReceiver replaces with real megabyte figures
			// as progress broadcasts arrive.
			pbarDialog.setProgressNumberFormat("0.0M/0.0M");
			
			receiverlist = new ArrayList<Object>();
			
			AppListHelper apphelper = new AppListHelper();
			DownloadProgressReceiver receiver = new DownloadProgressReceiver();
			// The receiver updates pbarDialog, which is why the dialog is built before
			// registration.
			apphelper.registerBroadcast(this, receiver, "android.intent.action.DOWNLOAD_RECEIVER");
			receiverlist.add(receiver);
			checkUpdate();
			
			Bundle b = getIntent().getExtras();
			if (b != null)
			{
				loginflag = b.getString("loginflag");
				reset=b.getString("reset");
			}else
			{
				loginflag="success";
			}
			if (loginflag.equals("fail"))
			{
				showLoginPageInfo();
			}else{
				// loginUtil already holds IshowFailPage, through which it can bring up the form.
				loginUtil.loginToMain(Constants.IS_DEFAULT_SERVER_fLAG);
			}
		}

	}
	
	/**
	 * Runs the update query on a new thread. The helper's runnable reports back through
	 * checkupdatehandler: a message with what == 1 carries "lastestVersion", and a second
	 * CheckUpdateHelper built with pbarDialog acts on it. Other message codes are ignored.
	 */
	protected void checkUpdate(){
			Handler checkupdatehandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case 1:{
						Bundle bundle = msg.getData();
						CheckUpdateHelper helper = new CheckUpdateHelper(context, "phone", bundle.getString("lastestVersion"),pbarDialog);
						helper.checkUpdateDetailOperate();
						break;
					}

					}
					super.handleMessage(msg);
				}
			};
			CheckUpdateHelper helper = new CheckUpdateHelper(checkupdatehandler,"phone",context);
			new Thread(helper.getCheckUpdateRunnable()).start();
			
	}

	// 进行登录信息的初始化
	private void initLoginFailInfo()
	{
		loginUtil = new LoginUtil(context);
		IshowFailPage = new LoginUtil.IShowFailLoginPage()
		{
			public void showFailLoginPage()
			{
				showLoginPageInfo();
			}
		};
		loginUtil.setShowLoginFailPage(IshowFailPage);
		handler = loginUtil.handler;
	}

	// 显示登录失败后的用户名、密码信息
	private void showLoginFailInfo()
	{

		EditText userIdEdit = (EditText) findViewById(R.id.userIdEdit);
		EditText passwordEdit = (EditText) findViewById(R.id.userpwdEdit);

		// The stored default server, when there is one, supplies the user id; otherwise the last
		// value kept in Constants.userId is shown.
		Server server=serverdao.showDefServerInfo();
		userIdEdit.setText(server==null?Constants.userId:server.getUserId());
		if(reset!=null&&"yes".equals(reset)){
			passwordEdit.setText("");
		}else{
		//编辑时记住密码
        passwordEdit.setText(Constants.inputPw);
		}


	}

	// 再次登陆服务器
	private int reLoginServer()
	{
		// requestConnect returns a status code. Only 1 promotes the current serverId to the
		// default server record; every code is returned unchanged for the handler to interpret.
		int loginnum = LoginUtilHelper.requestConnect(context);
		if(loginnum==1){
		Constants.idOfWillBeDefaultServer=Constants.serverId;
		// 更新默认服务器
		serverdao.updateDefServerInfo();
		}
		return loginnum;
	}

	// 登陆时获取登陆信息，均不为空时保存，并返回true；
	private boolean canGetLoginInfo()
	{
		EditText userIdEdit = (EditText) findViewById(R.id.userIdEdit);
		EditText passwordEdit = (EditText) findViewById(R.id.userpwdEdit);
		// User id and raw password are written to Constants before validation, so they persist
		// even when this method returns false.
		Constants.userId = userIdEdit.getText().toString();
		String userPw = passwordEdit.getText().toString();
		Constants.inputPw=userPw;
		if(Util.isNullOrEmpty(Constants.serverUrl)){
			Constants.serverUrl=ConfConst.YS_URL;
		}
		// The password is checked before the user id, so with both fields empty only the password
		// prompt appears.
		if (!Util.isNullOrEmpty(userPw))
		{
			Constants.userPw = Util.enctryptPw(userPw);
			if (Util.isNullOrEmpty(Constants.userId))
			{
				Util.showToast(context, "请输入用户名");
			}
			else
			{
				try
				{
					// The id is derived from the URL concatenated with the user id, so the same
					// account on the same server always gives the same id. If MD5 is unavailable,
					// the id becomes empty and the method still returns true.
					Constants.serverId=Util.generateIdWithMd5Hash(Constants.serverUrl+Constants.userId);
					Constants.idOfWillBeDefaultServer=Constants.serverId;
				}
				catch (NoSuchAlgorithmException e)
				{
					Constants.serverId="";
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
				return true;
			}
		}
		else
		{
			Util.showToast(context, "请输入密码");
		}
		return false;
	}

	/******** pages ********/
	// 登陆失败,显示登录界面
	public void showLoginPageInfo()
	{
		// Reached both from onCreate and through the fail callback; each call re-inflates the
		// layout and binds the button again.
		setContentView(R.layout.loginagain);

		showLoginFailInfo();
		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new NoDoubleClickListener()
		{
			public void onNoDoubleClick(View v)
			{
				if (canGetLoginInfo())
				{
					Util.showProgressDialog(context, "", "正在登录，请稍后");
					new Thread(reLoginRunnable).start();
				}
			}
		});
	}
	

	// ------------->获取用户名密码后登陆<----------------//
	Runnable reLoginRunnable = new Runnable()
	{
		public void run()
		{
			int returnData = reLoginServer();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("returnData", returnData);
			msg.setData(data);
			// Copied to a local so that onDestroy nulling the field between the check and the send
			// cannot throw; once the activity is destroyed the result is dropped.
			Handler h = handler;
			if (h != null) h.sendMessage(msg);
		}
	};


	// 切换服务器
	public void changeServerHandler(View view)
	{
		Intent intent = new Intent();
		intent.setClass(context, ServerManagerActivity.class);
		Bundle b = new Bundle();
		// Same extra this activity reads in onCreate to go straight to the form.
		b.putString("loginflag", "fail");
		intent.putExtras(b);// 转入动作时传递数据
		context.startActivity(intent);
		finish();
	}

	@Override
	public void prePage()
	{

	}
	
	@Override
	public void onDestroy(){
		// After a completed download the receiver has already unregistered and cleared the list,
		// so nothing is unregistered twice.
		if(receiverlist!=null&&receiverlist.size()>0){
			for(int i=0;i<receiverlist.size();i++){
				if(receiverlist.get(i)!=null){
					context.unregisterReceiver((DownloadProgressReceiver) receiverlist.get(i));
				}
				
			}
		}
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
			handler=null;
		}
		super.onDestroy();
		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ // 如果是按返回键 
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				long secondTime = System.currentTimeMillis();
				// Constants.firstTime keeps the previous press. For example, presses at 10000 ms
				// and then 11500 ms differ by 1500, which is within 2000, so the app exits; a
				// larger gap only shows the toast and records the new time.
				if (secondTime - Constants.firstTime > 2000)
				{ // 如果两次按键时间间隔大于2秒，则不退出
					Toast.makeText(LoginActivity.this, "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					Constants.firstTime = secondTime; // 记录本次按键时间
					return true;
				 
				}
				else
				{ // 两次按键小于2秒时，退出程序
					 
						EsenApplication.getInstance().exit();
					 
					// Falls through to the default back handling after exit.
					break;
				}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        //获取InputMethodManager，隐藏软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView == null) {
            return super.onTouchEvent(event);
        }
        // Returns the result of hideSoftInputFromWindow as the touch-handled flag whenever a view
        // has focus.
        return inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }
	
	private boolean shouldAction(){
		 Intent needaction    = getIntent().getParcelableExtra("needaction");
		 if(needaction!=null){
			 return true;
		 }
		
		
		 return false;
		
	}
	private void action2Others(){
		try{
			 Intent needaction    = getIntent().getParcelableExtra("needaction");
			 String type = getIntent().getStringExtra("actiontype");
			 String secretKey = "YOUR_DESEDE_SECRET_KEY";
			 String userpw = Constants.userPw;
			 String newuserpw  =  DESede.encode(userpw,secretKey);
			 // "searchapp" and "esenbi" receive URL, user id and encoded password, and "esenbi"
			 // also gets the session id; any other type forwards the intent with no extras added.
			 if("searchapp".equals(type)||"esenbi".equals(type)){
		        	 needaction.putExtra("esen_url", Constants.serverUrl);
		        	 needaction.putExtra("esen_id", Constants.userId);
		        	 needaction.putExtra("esen_pw", newuserpw);//加密后的密码
			 }
			 if("esenbi".equals(type)){
				 needaction.putExtra("esen_sessionid", Constants.sessionId);
			 }
			
			
	            startActivity(needaction);
	            finish();
		}catch(Exception e){
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
	}
	
	/**
	 * Reacts to the "isFinishEsen" extra: "no" carries progress and a size in bytes, "yes" closes
	 * the dialog, and "install" exits the application.
	 */
	public class DownloadProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			
			 if(b.getString("isFinishEsen")!=null){
					String isFinish = b.getString("isFinishEsen");
					if("no".equals(isFinish)){
						int progess = b.getInt("progress");
				        int size = b.getInt("size");
				        // At 100 or more it closes the dialog, unregisters every receiver and
				        // clears the list, so later broadcasts and onDestroy find nothing to
				        // unregister.
				        if (progess >= 100)
				        {
				        	pbarDialog.cancel();
				        	if(receiverlist.size()>0){
								for(int i=0;i<receiverlist.size();i++){
									if(receiverlist.get(i)!=null){
										context.unregisterReceiver((DownloadProgressReceiver) receiverlist.get(i));
									}
								}
								receiverlist.clear();
							}
				        
				        }else{
				        	pbarDialog.setProgress(progess);
				        	// For example, size 5242880 and progress 40 give dest 5.0 and src 2.0,
				        	// shown as "2.0M/5.0M".
				        	float dest = (float) size/(1024*1024);
				        	double src = (double)progess*dest/100;
				        	String message = String.format("%.1fM/%.1fM", src,dest);
				            pbarDialog.setProgressNumberFormat(message);
				        }
					}else if("yes".equals(isFinish)){
						pbarDialog.cancel();
					}else{
					if(isFinish.equals("install")){
						EsenApplication.getInstance().exit();
					}
	        }
		}
	}
	}
}
