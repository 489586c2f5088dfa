/*
 * Builds a personal settings screen from two list views, whose rows come from the icon array and
 * the shared Constants text arrays, and routes row taps to other screens or to an update check.
 * onCreate prepares a horizontal download progress dialog and registers a download-progress
 * broadcast receiver. The receiver is kept in receiverlist so that either the receiver itself, on
 * completion, or onDestroy unregisters it. The update check runs on a background thread and
 * reports back through checkupdatehandler, which hands pbarDialog to CheckUpdateHelper when a
 * newer version exists. Logout goes through a confirm dialog, then LoginUtilHelper, whose result
 * arrives on handler.
 */
package com.mellavex.esenface.personalsetting.personalsetting.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.personalsetting.AboutActivity;
import com.mellavex.esenface.personalsetting.FeedbackActivity;
import com.mellavex.esenface.personalsetting.gesturepassword.activity.GesturePasswordActivity;
import com.mellavex.esenface.personalsetting.personalinfo.PersonalInfoActivity;
import com.mellavex.esenface.personalsetting.personalsetting.dto.SettingBanner;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人设置
 */
public class PersonalSettingActivity extends BaseActivity {
	/**
	 * Holds the banners for array indices 0 to 2, while listitems2 holds indices 3 to 5; index 6
	 * is the exit row, drawn outside both lists.
	 */
	private List<Object> listitems1 = new ArrayList<Object>();
	private List<Object> listitems2 = new ArrayList<Object>();
	
	private ListView lv1;
	private ListView lv2;
	private ImageView exiticon;
	private TextView exittxt;
	
	private Context context;
	/**
	 * Index-aligned with Constants.Personalsetting_Txts and Personalsetting_Tips: indices 0 to 5
	 * fill the two lists and index 6 is used only for the exit icon.
	 */
	public int[] Personalsetting_Icons = {R.drawable.icon_serversettings,R.drawable.icon_personal_information,R.drawable.icon_gesturepassword,
										  R.drawable.icon_dataacquisition,R.drawable.icon_about,R.drawable.icon_update,R.drawable.icon_quit};
	
	private ServerDao serverdao;
	private ProgressDialog pbarDialog;
	private String lastestVersion;
	/**
	 * Receivers registered by this activity; it is cleared once the receiver unregisters itself,
	 * so onDestroy finds nothing left to unregister twice.
	 */
	private List<Object> receiverlist;
	
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_PERSONALSETTING_IO, "进入个人设置");
		// The no-title feature is requested before setContentView, which Android requires for a
		// window feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		EsenApplication.getInstance().addActivity(this);
		setContentView(R.layout.page_personalsetting);
		context = this;
		serverdao = new ServerDao();
		pbarDialog = new ProgressDialog(context);
		// 设置ProgressDialog 风格
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 设置ProgressDialog 提示信息
		pbarDialog.setMessage("正在下载数智精灵...");
		pbarDialog.setCancelable(false);
		// 设置ProgressDialog 的进度条是否不明确 
		pbarDialog.setIndeterminate(false);
		// Starts the bar at 100 with a zero size label; each progress broadcast overwrites both
		// the value and the label.
		pbarDialog.setProgress(100);
		pbarDialog.setProgressNumberFormat("0.0M/0.0M");
		receiverlist = new ArrayList<Object>();
		AppListHelper mAppListHelper = new AppListHelper();
		DownloadProgressReceiver downloadprogressreceiver = new  DownloadProgressReceiver(); 
		// The receiver is also stored in receiverlist right after registration so that it can be
		// unregistered later.
		mAppListHelper.registerBroadcast(this, downloadprogressreceiver, "android.intent.action.DOWNLOAD_RECEIVER");
		receiverlist.add(downloadprogressreceiver);
		initAll();
	}

	/**
	 * Shows a blocking progress dialog and runs CheckUpdateHelper's runnable on a new thread; the
	 * result comes back as a message to checkupdatehandler on the main thread. Without a network
	 * only a toast is shown.
	 */
	protected void checkUpdate() {
		//判断网络
		if (Util.isOpenNetwork(context)) {
			Util.showProgressDialog(context,"","正在检查更新,请等待...");
			CheckUpdateHelper checkUpdateHelper=new CheckUpdateHelper(checkupdatehandler, "phone", context);
			new Thread(checkUpdateHelper.getCheckUpdateRunnable()).start();
		} else {
			Util.showToast(context, Constants.CONNECT_NET);
		}
	}
	
	
	private void initAll(){
		exiticon = (ImageView) findViewById(R.id.icon_exit);
		exittxt = (TextView) findViewById(R.id.txt_exit);
		lv1 = (ListView) findViewById(R.id.lv1);
		lv2 = (ListView) findViewById(R.id.lv2);
		
		// The exit row uses slot 6 of both arrays, which the list-building loop never reaches.
		exiticon.setBackgroundResource(Personalsetting_Icons[6]);
		exittxt.setText(Constants.Personalsetting_Txts[6]);
		
		initData();
	}

	/**
	 * Writes tips 0, 2 and 5 into the shared static Constants.Personalsetting_Tips before building
	 * banners, so each row shows the state at creation time. For example, a count of 3 gives the
	 * tip "已添加3台服务器". The other tips are used as Constants holds them.
	 */
	private void initData() {
		Long count = serverdao.getServerCount();//服务器数量
		Constants.Personalsetting_Tips[0] = "已添加" + count.toString() +"台服务器";
		
		if(Util.isSetGesturePwd()){
			Constants.Personalsetting_Tips[2] = "已设置";
		}else{
			Constants.Personalsetting_Tips[2] = "未设置";
		}
		
		String version = Util.getAppVersion(context);
		Constants.Personalsetting_Tips[5] = version;
		
		// Indices 0 to 2 go to the first list, so its position p is array index p; second-list
		// position p is index p+3. For example, second-list position 2 is index 5, the version
		// row.
		for(int i=0;i<6;i++){
			SettingBanner sb = new SettingBanner();
			sb.setIcon(Personalsetting_Icons[i]);
			sb.setCaption(Constants.Personalsetting_Txts[i]);
			sb.setTip(Constants.Personalsetting_Tips[i]);
			if(i<3){
				listitems1.add(sb);
			}else{
				listitems2.add(sb);	
			}
		}	
		ListViewAdapter la1 = new ListViewAdapter(context, listitems1);
		la1.setListItemView(new ListViewAdapter.ListItemView() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater layoutInflater) {
				View view = null;
				if (layoutInflater != null) {
					view = layoutInflater.inflate(R.layout.page_personalsetting_item, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.app_icon);
					TextView tv_title = (TextView) view.findViewById(R.id.app_title);
					TextView tv_content = (TextView) view.findViewById(R.id.app_tips);
					ImageView photo =  (ImageView) view.findViewById(R.id.person_pic);
					// Only row 1, personal info, sets a contact picture in person_pic; the other
					// rows keep whatever the layout defines.
					if(position == 1){
						photo.setImageResource(R.drawable.icon_list_contacts_02);
					}			
					SettingBanner sb = (SettingBanner) list.get(position);
					tv_title.setText(sb.getCaption());
					tv_content.setText(sb.getTip());
					// Bottom padding is 1.5% of the list height; a 400 px list gives (int)6.0 = 6
					// px.
					tv_content.setPadding(0, 0, 0, (int)(parent.getHeight() * 0.015));
					imageView.setImageResource(sb.getIcon());
				}
				return view;
			}
		});
		
		ListViewAdapter la2 = new ListViewAdapter(context, listitems2);
		la2.setListItemView(new ListViewAdapter.ListItemView() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater layoutInflater) {
				View view = null;
				if (layoutInflater != null) {
					view = layoutInflater.inflate(R.layout.page_personalsetting_item, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.app_icon);
					TextView tv_title = (TextView) view.findViewById(R.id.app_title);
					TextView tv_content = (TextView) view.findViewById(R.id.app_tips);
					SettingBanner sb = (SettingBanner) list.get(position);
					tv_title.setText(sb.getCaption());
					tv_content.setText(sb.getTip());
					tv_content.setPadding(0, 0, 0, (int)(parent.getHeight() * 0.015));
					imageView.setImageResource(sb.getIcon());
				}
				return view;
			}
		});
		
		lv1.setAdapter(la1);
		lv2.setAdapter(la2);
		lv1.setOnItemClickListener(personalSettingOnClick1);
		lv2.setOnItemClickListener(personalSettingOnClick2);
	}
	
	/**
	 * Positions match listitems1: 0 is server management, 1 is personal info and 2 is gesture
	 * password. Server and gesture screens finish this activity, while personal info leaves it on
	 * the stack beneath.
	 */
	public NoDoubleItemClickListener personalSettingOnClick1 = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				Intent intent = new Intent(context,ServerManagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PersonalSettingActivity.this.startActivity(intent);
				PersonalSettingActivity.this.finish();
				break;
			case 1://个人信息
				Intent intent2 = new Intent(context,PersonalInfoActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PersonalSettingActivity.this.startActivity(intent2);
				break;
			case 2:
				Intent intent3 = new Intent(context,GesturePasswordActivity.class);
				intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PersonalSettingActivity.this.startActivity(intent3);
				PersonalSettingActivity.this.finish();
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * Positions match listitems2, which is array indices 3 to 5: 0 is feedback, 1 is about and 2
	 * starts the update check. Feedback and about finish this activity.
	 */
	public NoDoubleItemClickListener personalSettingOnClick2 = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0://意见反馈
				Intent intent5 = new Intent(context,FeedbackActivity.class);
				intent5.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PersonalSettingActivity.this.startActivity(intent5);
				PersonalSettingActivity.this.finish();
				break;

			case 1:
				Intent intent = new Intent(context,AboutActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PersonalSettingActivity.this.startActivity(intent);
				PersonalSettingActivity.this.finish();
				break;

			case 2:
				checkUpdate();
				break;

			default:
				break;
			}

		}
	};
	
	 /**
	  * what 0 means already up to date: it dismisses the checking dialog and shows a toast. what 1
	  * reads "lastestVersion" from the bundle and builds a second helper with pbarDialog to carry
	  * out the follow-up.
	  */
	 Handler checkupdatehandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case 0:
				Util.dismissProgressDialog();
				Util.showToast(context, "当前已是最新版本");
				break;
			case 1:
				Bundle bundle=msg.getData();
				CheckUpdateHelper checkUpdateHelper=new CheckUpdateHelper(context, "phone", bundle.getString("lastestVersion"), pbarDialog);
				checkUpdateHelper.checkUpdateDetailOperate();
				break;
			default:
				break;
		}
            super.handleMessage(msg);
        }
    };
		
	/**
	 * Takes a View so it can serve as a click handler; it follows the same path as the hardware
	 * back key.
	 */
	public void backHandler(View view) {
				onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack=false;
		// Only the first press, with repeat count 0, triggers onBackPressed; repeats from a held
		// key and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			isBack=true;
		}else{
			isBack=super.onKeyDown(keyCode, event);
		}
		return isBack;
	}

	/**
	 * oklistener is passed as the dialog's button listener, so logout starts only from that
	 * button.
	 */
	public void exitHandler(View view) {
		Util.showAlertDialog(context,"", "确定要退出当前帐号吗？",oklistener);
	}
	
	DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// This progress dialog stays up until handler receives what 8. The logout log item is
			// added to the map and then written to the table under the same key.
			Util.showProgressDialog(context, "", "正在退出登录服务器，请稍等...");
			LoginUtilHelper loginUtilHelper = new LoginUtilHelper(context);
			loginUtilHelper.loginOut(handler,false);
			LogUtil.addLogItemToMap(LogUtil.ES_LOGOUT_SERVER, "退出登录服务器");
			LogUtil.addLogItemToTable(LogUtil.ES_LOGOUT_SERVER);
		}
	};
	
	/**
	 * Receives the logout result: what 8 dismisses the dialog and opens server management. Codes 1
	 * and 0 mirror the update-check codes, with 1 starting a new check.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				Util.dismissProgressDialog();
				Util.startActivity(context, ServerManagerActivity.class, null);
				break;
			case 1:
				checkUpdate();
				break;
			case 0:
				Util.showToast(context, "当前已是最新版本");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	 /**
	  * Single-position listener: position 0 opens server management and finishes this activity,
	  * and any other position does nothing.
	  */
	 public NoDoubleItemClickListener personalSettingOnClick3 = new NoDoubleItemClickListener() {
			@Override
			public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0://添加服务器
					Intent intent = new Intent(context,ServerManagerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PersonalSettingActivity.this.startActivity(intent);
					PersonalSettingActivity.this.finish();
					break;
				default:
					break;
				}
			}
	 };
	 
	/**
	 * Unregisters each non-null receiver still in receiverlist; after a completed download the
	 * list is empty and nothing is unregistered. The table write pairs with the map entry added
	 * under the same key in onCreate.
	 */
	public void onDestroy() {
		 if (receiverlist.size() > 0) {
			 for(int i = 0 ; i <receiverlist.size(); i ++) {
				 if (receiverlist.get(i) != null) {
					 context.unregisterReceiver((BroadcastReceiver) receiverlist.get(i));
				 }
			 }
		 }
		System.gc();
		LogUtil.addLogItemToTable(LogUtil.ES_PERSONALSETTING_IO);
		super.onDestroy();
	}
	
	 /**
	  * Acts only while Constants.isNetConnect is true and the extras carry "isFinishEsen". "no"
	  * with a progress value other than 100 updates the bar, while "no" with 100 cancels the
	  * dialog and unregisters. "yes" only cancels, and "install" exits the whole application.
	  */
	 public class DownloadProgressReceiver extends BroadcastReceiver {
			public void onReceive(Context context, Intent intent) {
			if(Constants.isNetConnect){
					Bundle bundle = intent.getExtras();
					if(bundle.getString("isFinishEsen")!=null){
						String isFinish = bundle.getString("isFinishEsen");
						if("no".equals(isFinish)) {
							int progress = bundle.getInt("progress");
							int size = bundle.getInt("size");
							// Unregisters through the Context passed to onReceive, then clears the
							// list so onDestroy skips these receivers.
							if (progress == 100) {
								pbarDialog.cancel();
								if(receiverlist.size() > 0) {
									for(int i = 0 ; i < receiverlist.size(); i++) {
										if (receiverlist.get(i) != null) {
											context.unregisterReceiver((BroadcastReceiver) receiverlist.get(i));
										}
									}
									// already unregistered, onDestroy must not unregister again
									receiverlist.clear();
								}
	        						
							}else {
								pbarDialog.setProgress(progress);
								// Converts bytes to megabytes. For size 10485760 that is 10.0M;
								// progress 40 gives 40 × 10.0 / 100 = 4.0, so the label reads
								// "4.0M/10.0M".
								float size_temp = size / 1024f / 1024f;
								double size_current = (double) progress * size_temp / 100.0;
								pbarDialog.setProgressNumberFormat(String.format("%.1fM/%.1fM", size_current, size_temp));
							}
						}
						else if("yes".equals(isFinish)) {
							pbarDialog.cancel();		
						}else if(isFinish.equals("install")) {
							EsenApplication.getInstance().exit();
						}
					}
	     	
				}
		}
	};

	@Override
	public void prePage() {
		onBackPressed();
	}
	
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        // mGestureDetector sees every touch before normal dispatch; its return value is
	        // ignored, so views still receive the event.
	        mGestureDetector.onTouchEvent(ev);
	        return super.dispatchTouchEvent(ev);
	    }
}
