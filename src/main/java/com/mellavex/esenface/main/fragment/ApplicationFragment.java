/*
 * Shows the app tab as a ListView of plugin apps and launches the analysis app with the current
 * session's details. onAttach registers a progress receiver and an install-finished receiver.
 * onCreateView inflates the layout and calls initData, which starts a background list request
 * whose result arrives as a message on handler. Every handler case rebuilds the same single
 * hard-coded entry through getAppListData2ListView and setListView. The static
 * Constants.progressMap, keyed by app id, holds download state shared across this class: -2 means
 * queued, 0 to 99 is downloading and 100 is installing. onDetach unregisters the receivers through
 * the context that onCreateView stored.
 */
package com.mellavex.esenface.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellavex.bi.MainActivity;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.util.AppConst;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.application.view.DownloadProgressBar;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.DESede;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationFragment extends Fragment {
	
	/**
	 * Device type sent with both the list request and the download service binding.
	 */
	public static final String DEVICE = "phone";
	/**
	 * Each row is a map with "appobj" holding an AppEntity and "app_iconpath" holding a file path.
	 * The adapter keeps a reference to this list object, so reassigning the field needs a new
	 * adapter, which setListView builds.
	 */
	private List<Map<String, Object>> applicationList = new ArrayList<Map<String, Object>>();//存储应用信息列表
	private Context context;
	private ListView listViewForAppList;
	
	private ListViewAdapter lvAdapter;
	
	/**
	 * Receivers are kept here so that onDetach can unregister the ones onAttach registered.
	 */
	private List<DownloadProgressReceiver> listReceiverProgress = new ArrayList<DownloadProgressReceiver>();
	private List<InstallDetailReceiver> appbrlist = new ArrayList<InstallDetailReceiver>();
	// 进度框显示的BroadcastReceiver
	public class DownloadProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to true, so only an explicit false shows the failure toast;
			// every broadcast still redraws the rows.
			Boolean isConnet = intent.getBooleanExtra("isConnect", true);
			if(!isConnet){
				Util.showToast(context, "服务器连接异常,下载失败");
			}
			lvAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 在线安装结束后的通知
	 */
	public class InstallDetailReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getAction();
			if("app_detail_inatall_finash.inf".equals(type)){
				String aid = intent.getExtras().getString("aid");
				AppDao adao = new AppDao();
				// Marks the app as installed with status "1", the same value the hard-coded entry
				// is given.
				adao.updateStatusByAid(aid, "1");
				//移除进度条
				Constants.progressMap.remove(aid);
				
				//获取本地应用列表
				applicationList.clear();
				// Replaces the list object rather than filling it, which is why setListView must
				// build a new adapter instead of notifying the old one.
				applicationList = adao.getLocalListApp();
				setListView();
			}
			
		}
	}
	
	/**
	 * 
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// Both receivers are registered on the activity before the view exists, so broadcasts can
		// arrive before lvAdapter is set.
		AppListHelper ah = new AppListHelper();
		//注册接受进度条信息的广播
		DownloadProgressReceiver baDownProgressReceiver = new DownloadProgressReceiver();
		ah.registerBroadcast(activity, baDownProgressReceiver, "android.intent.action.DOWNLOAD_RECEIVER");
		listReceiverProgress.add(baDownProgressReceiver);
		
		//注册接受应用详情的通知
		InstallDetailReceiver bai = new InstallDetailReceiver();
		ah.registerBroadcast(activity, bai, "app_detail_inatall_finash.inf");
		appbrlist.add(bai);
		
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The stored activity is used later by initData, the adapter, the click handlers and
		// onDetach's unregistering.
		context = this.getActivity();
		LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_IO, "进入应用");
		// 初始化布局
		View view = inflater.inflate(R.layout.tab_application, container, false);
		listViewForAppList = (ListView) view.findViewById(R.id.application_list);
		//获取数据
		initData();
		return view;
	}
	
	/**
	 * 初始化应用列表数据
	 */
	public void initData() {

		SharedPreferences sharedPreferences = context.getSharedPreferences("login",Context.MODE_PRIVATE);

		String appOnLineTime= sharedPreferences.getString(Constants.serverId+ "applicationlasttime", "");//获取平台中应用列表的更新时间
		// If no leave time is stored yet, the default is the current time, so the interval on the
		// first visit is about zero.
		long apppresstime = sharedPreferences.getLong("apppresstime", System.currentTimeMillis());//读取离开时间
		long appTime = System.currentTimeMillis() - apppresstime;//当前时间减离开时间的间隔
		
		// Makes sure the app table exists before the background list request starts.
		DBUtil.createTable(AppDao.CREATE_TAB_APP, true, null);
		
		//从服务器获取应用列表数据
		new Thread(new AppListHelper(context, applicationList, handler).getListAppRunnable(DEVICE)).start();
		// The local list is shown at once, without waiting for the server request to finish.
		getAppListData2ListView();
		
		//存储当前时间
		SharedPreferences.Editor e = sharedPreferences.edit();
		// Saves the current time as the leave time that the next initData call reads.
		e.putLong("apppresstime", System.currentTimeMillis());
		e.commit();
		
	} 
	
	/** 
     * 从本地列表获取数据  
     */  
    private void getAppListData2ListView() {
   		// Clearing first keeps repeated calls, such as one per handler message, from appending
   		// duplicate rows.
   		applicationList.clear();		
        HashMap<String, Object> map = new HashMap<String, Object>();  

		//目前只添加一个BI看板
		AppEntity app = new AppEntity("b97e935ed50777dfbd2e6d05e735a933","移动分析","1.0.35","2015-01-12 10:38:46","icon_bi.png",45,"示例软件","com.mellavex.bi","com.mellavex.bi.MainActivity","");
		
		//目前BI的状态为已安装
		app.setStatus("1");
		// The adapter and the item click listener both read the entity back through the "appobj"
		// key.
		map.put("appobj", app);
		
		FileUtil fu = new FileUtil();
		// E.g. an SD path of "/sdcard/" gives "/sdcard/app/com.mellavex.bi/icon_bi.png", built with
		// the platform separator.
		String filePath = fu.getSDPATH() + "app" + File.separator + "com.mellavex.bi" + File.separator + "icon_bi.png";
		
		map.put("app_iconpath", filePath);
		applicationList.add(map);
        setListView();
        // Closes any progress dialog left open while the list was loading.
        Util.dismissProgressDialog();
        
    }  
	
    /**
     * 设置ListView
     */
    private void setListView() {
        // A fresh adapter is bound on every call, so it always wraps whatever object
        // applicationList currently refers to.
        lvAdapter = new ListViewAdapter(context,applicationList);  
        listViewForAppList.setAdapter(lvAdapter);  
        
        listViewForAppList.setOnItemClickListener(applicationItemOnClick);
    }
    
    /**
	 * 跳转到BI
	 * @param app 应用实体
	 */
	public void turn2BI(AppEntity app){
		Intent intent = new Intent(context, MainActivity.class);
		// setClassName overrides the class given to the constructor, so the target comes from the
		// entity; for the hard-coded entry that is com.mellavex.bi.MainActivity.
		intent.setClassName(context, app.getActicityName());

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Key handed to DESede.encode to encrypt the password sent in the extras.
		String key = "REPLACE_WITH_DESEDE_KEY";
		
		intent.putExtra("esen_url", Constants.serverUrl);//服务器地址
		intent.putExtra("esen_id", Constants.userId);//用户ID
		intent.putExtra("esen_org", "esen");
		intent.putExtra("esen_serverid", Constants.serverId);//档案ID
		intent.putExtra("esen_sessionid", Constants.sessionId);//session
		intent.putExtra("esen_isOnline", Constants.isNetConnect);
		intent.putExtra("esen_uuid", Util.getDeviceUuid(context));
		
		//密码加密
		try {
			// If encoding throws, the stack trace is printed and the activity is not started.
			String pwEncode = DESede.encode(Constants.userPw, key);
			// Surrounding whitespace is trimmed from the encoded password before it is put in the
			// intent.
			intent.putExtra("esen_pw", pwEncode.trim());//密码
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
     * AppListView应用列表项点击
     */
    public NoDoubleItemClickListener applicationItemOnClick = new NoDoubleItemClickListener() {

        @Override
        public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {  
            String iconPath="";
            if(applicationList.get(position).get("app_iconpath")!=null)
            	iconPath = applicationList.get(position).get("app_iconpath").toString();
            // position indexes applicationList directly, because the adapter wraps the same list
            // in the same order.
            AppEntity app = (AppEntity) applicationList.get(position).get("appobj");
           
            turn2BI(app);
        }  
    }; 
    
    
    
    /**
     * 应用已安装上
     * @param versionTxt 版本号
     * @param btn 按钮
     * @param appObj 应用实体
     */
	public void installedHandler(final TextView versionTxt,final Button btn,final AppEntity appObj,final ProgressBar pbar){
		
			String packageName = appObj.getPackageName();
			String currentVersion = AppUtil.getPluginVersion(packageName);
			String onlineVersion = appObj.getVersion();
			// Only a result of 1 from compareVersion(online, current) goes to the update branch;
			// any other result, including equal versions, shows the Open button.
			if(1!=CheckUpdateHelper.compareVersion(onlineVersion,currentVersion)){
				GradientDrawable myGrad = new GradientDrawable();
				myGrad.setShape(GradientDrawable.RECTANGLE);
				myGrad.setStroke(1, Color.parseColor("#448dd1"));
				myGrad.setCornerRadius((float) 3);
				btn.setBackgroundDrawable(myGrad);
				btn.setText("打开");
				btn.setTextColor(Color.parseColor("#448dd1"));
				//当前版本
				versionTxt.setText(getVersionTxtValue("当前版本", appObj.getVersion(), appObj.getFileSize()));
				//点击打开应用程序主窗体
				btn.setOnClickListener(new NoDoubleClickListener() {
		
					@Override
					public void onNoDoubleClick(View v) {
						// Opening is refused while this app has an entry in progressMap, and while
						// any plugin is initialising.
						if(!Constants.progressMap.containsKey(appObj.getAid())){
							if(!Constants.isInstallingApp){
								LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_OPEN, "打开应用", "打开"+appObj.getName()+"应用");
								LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_OPEN);
								AppUtil.openApp(appObj.getPackageName(),
										appObj.getActicityName(), context);
							}else{
								Util.showToast(context, "正在初始化插件，请等待");
							}
						}else{
							Util.showToast(context,"正在下载，请稍等...");
						}
					}
				});
			}else{
				//需要更新
				GradientDrawable myGrad = new GradientDrawable();
				myGrad.setShape(GradientDrawable.RECTANGLE);
				myGrad.setStroke(1, Color.parseColor("#ff6000"));
				myGrad.setCornerRadius((float) 3);
				btn.setBackgroundDrawable(myGrad);
				btn.setText("更新");
				btn.setTextColor(Color.parseColor("#ff6000"));
				// prepareDownloadApk replaces the button's click listener with one that starts the
				// download.
				prepareDownloadApk(appObj,btn,pbar,"update");
			}
	}

	/**
     * 未下载
     * @param btn 按钮
     * @param appObj 应用实体
     */
	public void uninstallHandler(final Button btn, final AppEntity appObj,final ProgressBar pbar){
		GradientDrawable myGrad = new GradientDrawable();
		myGrad.setShape(GradientDrawable.RECTANGLE);
		myGrad.setStroke(1, Color.parseColor("#21c700"));
		myGrad.setCornerRadius((float) 3);
		btn.setBackgroundDrawable(myGrad);
		btn.setText("安装");
		btn.setTextColor(Color.parseColor("#21c700"));
		
		// Same flow as the update branch, with the "install" flag, which keeps the green colour
		// once progress reaches 100.
		prepareDownloadApk(appObj,btn,pbar,"install");
	}
	
	/**
	 * 获取版本号的提示文字
	 * @param versionPre 提示固定文字
	 * @param version 版本号
	 * @return 拼接后的文字
	 */
	public String getVersionTxtValue(String versionPre,String version,double fileSize){
		// E.g. ("当前版本", "1.0.35", 45) gives "当前版本: v1.0.35   大小:45.0M", because the double is
		// concatenated as 45.0.
		return versionPre+": v"+version+"   大小:"+fileSize+"M";
	}
	
	/**
	 * 更新|安装APK
	 * @param appObj 应用实体
	 * @param btn 显示按钮文字用
	 * @param pbar 进度条
	 * @param flag update 更新 | install 安装
	 */
	private void prepareDownloadApk(final AppEntity appObj,final Button btn,final ProgressBar pbar,final String flag){
		// The install or update is logged as soon as the button is prepared, before any click.
		AppListHelper.logDownloadOrUpdateApp(flag, appObj.getAid(), appObj.getName());
		final String appFileName = AppListHelper.getAppFileName(appObj);//获取下载文件
		// The APK is expected under AppConst.APP_PATH, using the file name AppListHelper derives
		// from the entity.
		final File apkfile = new File(AppConst.APP_PATH, appFileName);
		//获取进度，显示下载的信息
		showInstallInfo(appObj, btn, pbar, flag);
		btn.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Both branches download again; an existing file is first passed to
				// FileUtil.deleteBrokenFile.
				if (!apkfile.exists()) {
					// 判断网络状态
					isDownloadApkByNetConnet(btn, pbar, appObj, flag, appFileName);
				}else{
					FileUtil.deleteBrokenFile(apkfile);
					isDownloadApkByNetConnet(btn, pbar, appObj, flag, appFileName);
				}
			}
		});
	}
	
	/**
	 * 设置插件图标
	 * @param imageView
	 * @param appIconPath
	 */
	public static void setIcon(ImageView imageView,String appIconPath){
		// A null or empty path, a file decodeFile returns null for, or any exception all fall back
		// to the placeholder image.
		if(Util.isNullOrEmpty(appIconPath)){
			imageView.setImageResource(R.drawable.placeholder);
		}else{
			try {
			    Bitmap bit = BitmapFactory.decodeFile(appIconPath);
			    if(bit==null){
			    	imageView.setImageResource(R.drawable.placeholder);
			    }else{
			    	imageView.setImageBitmap(bit);
			    }
			} catch (Exception e) {
				imageView.setImageResource(R.drawable.placeholder);
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}

	}
	
	/**
	 * 判断网络连接，调用应用的下载
	 * @param btn 
	 * @param pbar
	 * @param appObj
	 * @param flag
	 * @param appFileName
	 */
	protected void isDownloadApkByNetConnet(Button btn,ProgressBar pbar,AppEntity appObj,String flag,String appFileName){
		// The button is disabled in both branches, including when offline and no download starts.
		btn.setEnabled(false);
		if(Constants.isNetConnect){
			btn.setText("等待下载");
			lvAdapter.notifyDataSetChanged();
			// -2 marks the app as queued; showInstallInfo shows any value outside 0 to 100 as
			// waiting.
			Constants.progressMap.put(appObj.getAid(), -2);//初始化进度列表
			downloadApkFileByService(btn, pbar, appObj, flag, appFileName);
		}else{
			Util.showToast(context, Constants.CONNECT_NET);
		}
	}
	
	/**
	 * 根据进度列表中的进度值，显示信息
	 * @param appObj 当前应用实体对象
	 * @param btn 按钮用于显示文字
	 * @param pbar 进度条
	 * @param flag 显示说明
	 */
	private void showInstallInfo(final AppEntity appObj,final Button btn,final ProgressBar pbar,final String flag){
		//遍历进度列表，针对单个应用的下载进行展示
		for (Map.Entry<String, Integer> e : Constants.progressMap.entrySet()) {
            String aid = e.getKey().toString();
            int progress = e.getValue().intValue();
            if(aid.equals(appObj.getAid())){
				// While 0 to 99, the progress bar replaces the button only if isDownAppConnect is
				// set; otherwise the button is left unchanged.
				if (progress >= 0 && progress < 100) {
					if(Constants.isDownAppConnect){
						btn.setEnabled(false);
						btn.setVisibility(View.GONE);
						pbar.setVisibility(View.VISIBLE);
						pbar.setProgress(progress);
					}
				}else if(progress==100){
					pbar.setProgress(100);
					btn.setText("安装中...");
					// The colour follows the flag: green for install and orange for update,
					// matching uninstallHandler and installedHandler.
					if("install".equals(flag)){
						btn.setTextColor(Color.parseColor("#21c700"));
					}else{
						btn.setTextColor(Color.parseColor("#ff6000"));
					}
					pbar.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
				}else{
					// Reached for the queued value -2, and for any other value below 0 or above
					// 100.
					btn.setText("等待下载");
					btn.setTextColor(Color.parseColor("#21c700"));
					pbar.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
					btn.setEnabled(false);
				}
			lvAdapter.notifyDataSetChanged();
            }
        }
	}
	
	/**
	 * 从服务器下载apk
	 * @param btn 按钮
	 * @param pbar 进度条
	 * @param appObj 应用实体
	 * @param flag 用于展示信息 （更新|安装）
	 * @param appFileName APK文件名
	 */
	private void downloadApkFileByService(final Button btn,final ProgressBar pbar, final AppEntity appObj, final String flag,
			final String appFileName){
		//用于后台下载
		AppListHelper appHelper = new AppListHelper(context);
		// The download itself runs through the service that AppListHelper binds, not on this
		// fragment.
		appHelper.bindDownloadAppService(appObj, flag, appFileName, ApplicationFragment.DEVICE);
	}
	
	@Override
	public void onDetach() {
	
		//取消注册各项广播
		
		int i = 0;
		// Unregistering uses the stored context; when it is null, each receiver is skipped but the
		// lists are still cleared.
		if(listReceiverProgress!=null&&listReceiverProgress.size()>0){
			for(i=0;i<listReceiverProgress.size();i++){
				DownloadProgressReceiver dpr = listReceiverProgress.get(i);
				if(dpr!=null&&context!=null){
					context.unregisterReceiver(dpr);
				}
			}
			listReceiverProgress.clear();
		}
			
		if(appbrlist!=null&&appbrlist.size()>0){
			for (i = 0; i < appbrlist.size(); i++) {
				InstallDetailReceiver ai = appbrlist.get(i);
				if (ai != null && context != null) {
					context.unregisterReceiver(ai);
				}
			}
			appbrlist.clear();
		}

		super.onDetach();
		
	}
	
	@Override
	public void onDestroyView() {
		// Writes out the log item that onCreateView opened for this tab.
		LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_IO);
		super.onDestroyView();
	}
	
	/**
	 * 此handler用于接收应用列表请求的结果
	 * case2：刷新应用列表
	 * case3：连接超时，提示后显示应用列表
	 * case5：未请求到服务器数据，提示后显示应用列表
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes other than 2, 3 and 5 are passed to the superclass without action.
			switch (msg.what) {
			case 2:
				// Success rebuilds the same hard-coded entry as the failure cases, minus the
				// toast.
				getAppListData2ListView();
				break;
			case 3:
				Util.dismissProgressDialog();
				Util.showToast(context, "连接超时！");
				getAppListData2ListView();
				break;
			case 5:
				Util.dismissProgressDialog();
				Util.showToast(context,"未请求到服务器数据！");
				getAppListData2ListView();
				break;
			
			}
			super.handleMessage(msg);
		}
	};
	
	
	
	/**
	 * 我的应用列表适配器
	 */
	public class ListViewAdapter extends BaseAdapter{
		/**
		 * Shares the list object passed in, so changes to it appear after notifyDataSetChanged.
		 */
		private List<Map<String, Object>> list = null;
		private LayoutInflater layoutInflater;
		public ListViewAdapter(Context context,List<Map<String, Object>> list){
			this.list = list;
			layoutInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(layoutInflater !=null){
				// A new row is inflated on every call, and convertView is never reused.
				view  = layoutInflater.inflate(R.layout.tab_application_item, null);
				//进度条
				DownloadProgressBar progressBar = (DownloadProgressBar)view.findViewById(R.id.progress_horizontal);
				//获取应用信息
				final AppEntity appObj = (AppEntity)list.get(position).get("appobj");
				final TextView btn =(TextView)view.findViewById(R.id.app_btn);
				ImageView icon =(ImageView)view.findViewById(R.id.app_icon);
				TextView name =(TextView)view.findViewById(R.id.app_name);
				TextView version =(TextView)view.findViewById(R.id.app_version);
				TextView update =(TextView)view.findViewById(R.id.app_updatetime);
				
				String appName = appObj.getName();
				String appVersion = appObj.getVersion();
				String appIconPath="";
	            if(list.get(position).get("app_iconpath")!=null)
	            	appIconPath = list.get(position).get("app_iconpath").toString();
	      
				
				name.setText(appName);
				update.setText("更新时间:"+appObj.getChangeTime());
				// The icon always comes from the bundled drawable rather than appIconPath.
				icon.setBackgroundResource(R.drawable.icon_bi);
				
				//当前版本
				version.setText(getVersionTxtValue("当前版本", appVersion, appObj.getFileSize()));
				
				// Every row is given the blue Open style, and a click goes straight to turn2BI.
				btn.setBackgroundResource(R.drawable.btn_blue_border);
				btn.setText("打开");
				btn.setTextColor(Color.parseColor("#448dd1"));
				
				//跳转到BI
				btn.setOnClickListener(new NoDoubleClickListener() {

					@Override
					public void onNoDoubleClick(View v) {
						
						turn2BI(appObj);
						
					}
				});
			}
			return view;
		}
	}
}
