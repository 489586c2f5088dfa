/*
 * Hosts the main screen, where a four-tab radio group swaps fragments into one container and a
 * status banner shows network or server trouble with a matching action. onCreate wires the views
 * and registers an online-status receiver. It also starts contact loading, time setup and timed
 * log sending, which share the activity's handler. onResume then rebuilds whichever tab
 * Constants.INDEX_OF_FRAGMENT records. The tab switchers, setTab and the back key all read and
 * write static state in Constants: the tab index, the contact path list and the connection flag.
 */
package com.mellavex.esenface.main.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.contacts.util.ContactHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.util.LoginUtil;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.main.fragment.ApplicationFragment;
import com.mellavex.esenface.main.fragment.ContactFragment;
import com.mellavex.esenface.main.fragment.MainFragment;
import com.mellavex.esenface.main.fragment.MessageFragment;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

public class EsenMainActivity extends BaseActivity {
	private SharedPreferences sharedPreferences;
	private MainFragment mainTab;
	private MessageFragment msgTab;
	private ContactFragment contactTab;
	private ApplicationFragment applicationTab;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private String lasttime;
	private RadioGroup main_radiogroup;
	private RadioButton mainRB;
	private RadioButton msgRB;
	private RadioButton contactRB;
	private RadioButton applicationRB;
	private OnlineReceiver onlineReceiver;
	private TextView tv_online;
	private TextView tv_setting;
	private Context context;
	private RelativeLayout rl_online;
	/**
	 * Receives login results from LoginUtil.loginBackground and LogUtil, and also runs the delayed
	 * app-log runnable. A what of 0 clears the connection flag and shows the banner; a what of 1
	 * sets the flag, hides the banner and redirects through LoginUtil; other values only reach
	 * super.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://未登录或登录失败
				Util.showToast(context, "登录失败");
				Constants.isNetConnect = false;
				rl_online.setVisibility(View.VISIBLE);
				break;
			case 1://登录成功
				Constants.isNetConnect = true;
				rl_online.setVisibility(View.GONE);
				LoginUtil loginUtil = new LoginUtil(context);
				loginUtil.redirectToMain();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.dismissProgressDialog();
		// The window feature must be requested before setContentView, so this comes ahead of the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esen_main);
		EsenApplication.getInstance().addActivity(this);
		context = this;
	    TextView testFlag = (TextView) findViewById(R.id.text_flag);
	    if("esen".equals("esentest")){
	      testFlag.setVisibility(View.VISIBLE);
	    }
		rl_online = (RelativeLayout) findViewById(R.id.rl_online);
		tv_setting = (TextView) findViewById(R.id.tv_setting);
		tv_online = (TextView) findViewById(R.id.tv_online);
		// Picks one of three banner states: network on but not connected shows the server message
		// with the login action, network on and connected hides the banner, and network off shows
		// the network message with the network action. The action text set here decides the branch
		// taken by the click handler below.
		if (Util.isOpenNetwork(context)) {
			if (!Constants.isNetConnect) {//未联网
				tv_online.setText(Constants.MSG_NO_SERVER_CONNECT);
				rl_online.setVisibility(View.VISIBLE);
				tv_setting.setText(Constants.SET_LOGIN);
			}else{
				rl_online.setVisibility(View.GONE);
			}
		} else  {//未打开网络，提示开启网络
			rl_online.setVisibility(View.VISIBLE);
			tv_online.setText(Constants.MSG_NO_NETWORK);
			tv_setting.setText(Constants.SET_NETWORK);
		}
		tv_setting.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View arg0) {
				// The handler compares the banner's current text rather than re-checking the
				// network, so it follows whatever the receiver last wrote.
				if (Constants.SET_LOGIN.equals(tv_setting.getText().toString())) {
					LoginUtil.loginBackground(EsenMainActivity.this, handler);
				} else {
					Util.showConnectNetDialog(context);
				}
				
			}
		});
		onlineReceiver = new OnlineReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered under a custom action; the matching unregister is in onDestroy.
		filter.addAction("android.intent.action.ONLINE_RECEIVER");
		registerReceiver(onlineReceiver, filter);
		// 初始联系人
		initContactData();
		// 启动初始化时间服务器时间
		TimeConfigManager.initTimeConfig();
		// 定时发送日志
		LogUtil logUtil = new LogUtil(handler, context);
		logUtil.sendLog2BIServerOnClock();
		// 开始定时发送appLog
		handler.postDelayed(logUtil.getSendAppLogRunnable("phone"), 300000);
		main_radiogroup = (RadioGroup) findViewById(R.id.main_radiogroup);
		fm = getFragmentManager();
		main_radiogroup.setOnCheckedChangeListener(checkedchangelistner);
		mainRB = (RadioButton) findViewById(R.id.tab_main);
		msgRB = (RadioButton) findViewById(R.id.tab_msg);
		contactRB = (RadioButton) findViewById(R.id.tab_contact);
		applicationRB = (RadioButton) findViewById(R.id.tab_application);
	}

	// 初始化联系人数据
	private void initContactData() {
		// The flag key is prefixed with Constants.serverId, so each server is tracked separately.
		// Contacts load on a background thread only when no flag is stored and the app is
		// connected; offline starts skip loading.
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		String contactFlag = sharedPreferences
				.getString(Constants.serverId + "contactflag", "");
		if (contactFlag.equals("") && Constants.isNetConnect) {
			ContactHelper contactHelper = new ContactHelper();
			new Thread(contactHelper.getContactRunnable()).start();
		}
	}

	/**
	 * Stores the tab index (0 to 3) in Constants before switching, so setTab can restore the same
	 * tab on the next resume.
	 */
	RadioGroup.OnCheckedChangeListener checkedchangelistner = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			clearButtonTextColor(); // 初始化按钮字体的颜色
			switch (checkedId) {
			case R.id.tab_main:
				Constants.INDEX_OF_FRAGMENT = 0;
				changeMain();
				break;
			case R.id.tab_msg:
				Constants.INDEX_OF_FRAGMENT = 1;
				changeMsg();
				break;
			case R.id.tab_contact:
				Constants.INDEX_OF_FRAGMENT = 2;
				changeContact();
				break;
			case R.id.tab_application:
				Constants.INDEX_OF_FRAGMENT = 3;
				changeApplicaition();
				break;
			}
		}
	};

	/**
	 * Resets all four buttons to the shared color list; each tab switcher then paints its own
	 * button white.
	 */
	private void clearButtonTextColor() {
		ColorStateList csl = this.getBaseContext().getResources()
				.getColorStateList(R.color.tab_txt_color);
		if (csl != null) {
			mainRB.setTextColor(csl);
			msgRB.setTextColor(csl);
			contactRB.setTextColor(csl);
			applicationRB.setTextColor(csl);
		}
	}

	// 显示主页
	private void changeMain() {
		Constants.isLogin = true;
		Constants.isGoneToMain = true;
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		mainRB.setTextColor(Color.WHITE);
		mainRB.setPressed(true);
		mainRB.setChecked(true);
		// Falls back to the current time when no press time is stored, and to an empty string for
		// the last time; both reach MainFragment as arguments.
		long mainpresstime = sharedPreferences.getLong(Constants.serverId
				+ "mainpresstime", System.currentTimeMillis());
		lasttime = sharedPreferences.getString(Constants.serverId
				+ "mainlasttime", "");
		// Each call builds a new fragment, replaces the container and pushes the change onto the
		// back stack.
		ft = fm.beginTransaction();
		mainTab = new MainFragment();
		Bundle bundle = new Bundle();
		bundle.putString("mainlasttime", lasttime);
		bundle.putLong("mainpresstime", mainpresstime);
		mainTab.setArguments(bundle);
		ft.replace(R.id.frame_container, mainTab);
		ft.addToBackStack(null);
		ft.commit();
	}

	// 显示消息页
	private void changeMsg() {
		msgRB.setTextColor(Color.WHITE);
		msgRB.setPressed(true);
		msgRB.setChecked(true);
		ft = fm.beginTransaction();
		msgTab = new MessageFragment();
		ft.replace(R.id.frame_container, msgTab);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * 显示联系人界面
	 */
	private void changeContact() {
		// Emptying the contact path list makes the back key start from its zero-page case, the
		// exit prompt.
		Constants.paths.clear();
		contactRB.setTextColor(Color.WHITE);
		contactRB.setPressed(true);
		contactRB.setChecked(true);
		ft = fm.beginTransaction();
		contactTab = new ContactFragment();
		ft.replace(R.id.frame_container, contactTab);
		ft.addToBackStack(null);
		ft.commit();
	}

	// 显示应用页
	private void changeApplicaition() {
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		applicationRB.setTextColor(Color.WHITE);
		applicationRB.setPressed(true);
		applicationRB.setChecked(true);
		ft = fm.beginTransaction();
		// Reuses the fragment tagged "appfg" if the manager still holds it, otherwise creates one
		// by reflection. If creation fails, it logs the error and returns without committing the
		// transaction it began. Unlike the other tabs, this change is not added to the back stack.
		applicationTab = retrieveFromCache();
		if (applicationTab == null) {
			try {
				applicationTab = (ApplicationFragment) ApplicationFragment.class
						.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				return;
			}
		}
		ft.replace(R.id.frame_container, applicationTab, "appfg");
		ft.commit();
	}

	/**
	 * 从缓存中检索Fragment
	 */
	private ApplicationFragment retrieveFromCache() {
		ApplicationFragment backFragment = (ApplicationFragment) fm
				.findFragmentByTag("appfg");
		if (null == backFragment) {
			backFragment = null;
		}
		return backFragment;
	}

	public FragmentManager getFramentManager() {
		return fm;
	}

	public FragmentTransaction getFragmentTransaction() {
		return ft;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Constants.paths holds the stack of contact pages. With two or more entries, the top is
		// dropped and the one below is shown: for size 3, index 2 is removed and index 1 is shown.
		// With exactly one entry, it is removed and a fresh ContactFragment is shown. With none,
		// the exit check below runs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FragmentTransaction ft = ((Activity) context).getFragmentManager()
					.beginTransaction();
			int pageno = Constants.paths.size();
			if (pageno - 2 >= 0) {
				Constants.paths.remove(pageno - 1);
				Fragment fragment = Constants.paths.get(pageno - 2);
				ft.replace(R.id.frame_container, fragment);
				ft.commit();
			} else if (pageno == 1) {
				Constants.paths.remove(pageno - 1);
				Fragment fragment = new ContactFragment();
				ft.replace(R.id.frame_container, fragment);
				ft.commit();
			} else {
				long secondTime = System.currentTimeMillis();
				// A second press within 2000 ms exits. For example, with firstTime at 10000 and a
				// press at 11500, the gap of 1500 is not over 2000, so the app exits.
				if (secondTime - Constants.firstTime > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					Constants.firstTime = secondTime;// 更新firstTime
					return true;
				} else {// 完全退出app
					EsenApplication.getInstance().exit();
				}
			}
		}
		// Other keys, and back presses not consumed above, fall through to the superclass.
		return super.onKeyUp(keyCode, event);
	}

	public void personalSettingHandler(View v) {
		Intent intent = new Intent(context, PersonalSettingActivity.class);
		// REORDER_TO_FRONT brings an existing settings activity forward instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(onlineReceiver);
		Util.dismissProgressDialog();
		
	}
	
	@Override
	public void prePage() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the banner's visibility follows the static flag here; its texts keep whatever
		// onCreate or the receiver last set.
		if (!Constants.isNetConnect) {
			rl_online.setVisibility(View.VISIBLE);
		}else{
			rl_online.setVisibility(View.GONE);
		}
		// Every resume rebuilds the current tab, and every tab except the application one gets a
		// new fragment instance each time.
		setTab();
	}
	
	public void setTab() {
		clearButtonTextColor();
		// Any index outside 0 to 3 falls back to the main tab.
		switch (Constants.INDEX_OF_FRAGMENT) {
		case 0:
			changeMain();
			break;
		case 1:
			changeMsg();
			break;
		case 2:
			changeContact();
			break;
		case 3:
			changeApplicaition();
			break;
		default:
			changeMain();
			break;
		}
	}
	
	public class OnlineReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks device network before the server result. A missing "online" extra defaults to
			// false and is treated as a failed server connection.
			if (Util.isOpenNetwork(context)){
				if (intent.getBooleanExtra("online", false)) {//服务器连接成功
					rl_online.setVisibility(View.GONE);
				} else {//服务器连接失败
					tv_online.setText(Constants.MSG_NO_SERVER_CONNECT);
					rl_online.setVisibility(View.VISIBLE);
					tv_setting.setText(Constants.SET_LOGIN);
				}
			}else{//未联网，提示打开网络
				rl_online.setVisibility(View.VISIBLE);
				tv_online.setText(Constants.MSG_NO_NETWORK);
				tv_setting.setText(Constants.SET_NETWORK);
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a started activity returns result code 0 and AppUtil.isAvilible reports the named
		// package unavailable, the whole app exits through EsenApplication.
		if (resultCode == 0 && !AppUtil.isAvilible(context, "com.mellavex.esenface")) {
			EsenApplication.getInstance().exit();
		}
	}
}
