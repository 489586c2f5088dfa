/*
 * Main-menu screen: a slideshow, a welcome line with today's date, and a three-column grid of
 * bulletin groups, an optional forum entry and application entries. On attach it reads the last
 * refresh time and press time from its arguments, builds a download progress dialog, registers a
 * receiver for download progress broadcasts and starts an update check at most once per process.
 * initData either asks helpers to fetch letters and bulletin groups from the server, with results
 * arriving on handler, or rebuilds the menu from local data. The grid renderer and the click
 * listener both split positions by bulletinGroupCount, so both assume menuList holds bulletin
 * groups in its first bulletinGroupCount slots.
 */
package com.mellavex.esenface.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.bbs.activity.BBSActivity;
import com.mellavex.esenface.bulletin.activity.BulletinActivity;
import com.mellavex.esenface.bulletin.bean.BulletinGroup;
import com.mellavex.esenface.bulletin.dao.BulletinGroupDao;
import com.mellavex.esenface.bulletin.util.BulletinManager;
import com.mellavex.esenface.interletter.util.InterLetterListHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.util.MainHelper;
import com.mellavex.esenface.main.view.SlideShowView;
import com.mellavex.esenface.personalsetting.util.CheckUpdateHelper;
import com.mellavex.esenface.util.adapter.GridViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 主菜单界面
 * 
 */
public class MainFragment extends Fragment{
	
	private GridView gridView; 
	/**
	 * Shared by the grid adapter, the item renderer and the click listener; callers clear it
	 * before showData refills it.
	 */
	private List<Object> menuList = new ArrayList<Object>();
	private ProgressDialog pbarDialog;
	/**
	 * Holds the receivers registered in onAttach so they can be unregistered when a download
	 * finishes or in onDetach.
	 */
	private List<Object> receiverlist;

	/**
	 * Icons are cycled by position modulo the array length, so group position 5 gets index 5 % 4 =
	 * 1, icon_new.
	 */
	public static int[]BulletinGroupIconArr = 
		{R.drawable.icon_announcement,R.drawable.icon_new,R.drawable.icon_regulations,R.drawable.icon_default};
	private GridViewAdapter gridAdapter;
	/**
	 * Number of leading menu slots rendered and clicked as bulletin groups; refreshed from the DAO
	 * on every showData.
	 */
	private int bulletinGroupCount;
	private SharedPreferences sharedPreferences;
	private Context context;
	/**
	 * Device height minus 50, used for both the slideshow height (36%) and the grid item height.
	 */
	private int height;
	private String mainLasttime;
	private long mainpresstime;
	
	/**
	 * 获取传入的数据
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		Bundle b = getArguments();
		// Arguments must be set before attaching, since the bundle is dereferenced without a null
		// check.
		mainLasttime = b.getString("mainlasttime");
		mainpresstime = b.getLong("mainpresstime");
		//下载应用程序进度dialog
		pbarDialog = new ProgressDialog(context);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pbarDialog.setMessage("正在下载数智精灵...");
		pbarDialog.setCancelable(false);
		pbarDialog.setIndeterminate(false);
		// Starts full with a zero-size label until the first progress broadcast overwrites both.
		pbarDialog.setProgress(100);
		pbarDialog.setProgressNumberFormat("0.0M/0.0M");
		
		receiverlist=new ArrayList<Object>();
		AppListHelper applisthelper=new AppListHelper();
		DownloadProgressReceiver downloadprogressreceiver=new DownloadProgressReceiver();
		// The same receiver object is kept in receiverlist so the later unregister calls match
		// this registration.
		applisthelper.registerBroadcast(activity, downloadprogressreceiver,"android.intent.action.DOWNLOAD_RECEIVER");
		receiverlist.add(downloadprogressreceiver);//广播
		//全局变量，检查是否是程序刚开始加载,以便只检查一次版本更新
		if(!Constants.isCheckAppUpdate){
			checkUpdate();
			Constants.isCheckAppUpdate = true;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		LogUtil.addLogItemToMap(LogUtil.ES_MAIN_IO, "进入首页");
		View view = inflater.inflate(R.layout.tab_main, container, false);
		initUI(view);
		initData();
		return view;
	}

	/**
	 * 检查版本升级
	 */
	protected void checkUpdate() {
		// Runs only with a network; results come back through checkupdatehandler on message 1.
		if(Util.isOpenNetwork(context)){
			CheckUpdateHelper checkhelper=new CheckUpdateHelper(checkupdatehandler,"phone",context);
			new Thread(checkhelper.getCheckUpdateRunnable()).start();
		}
	}
	/**
	 * 初始化数据
	 */
	private void initData(){
		// Milliseconds since the last press; the server is queried again once this reaches 600000
		// ms (10 minutes), e.g. 700000 ms refetches while 300000 ms reads local data.
		long time=System.currentTimeMillis()-mainpresstime;
		if(Constants.isNetConnect){ //如果网络这通
			//如果上次刷新时间>10分钟或者第一次进入，则重新从服务器取数据
			if("".equals(mainLasttime) || time >= 1000*60*10){
				// Both helpers report to handler, whose messages 0 and 1 clear and rebuild the
				// menu.
				InterLetterListHelper letterlisthelper=new InterLetterListHelper(context, handler); //获取站内信
				letterlisthelper.initData(); 
				BulletinManager bm = new BulletinManager(handler, context);
				bm.getBulletinGroupFromServer(); //获取公告组
			}else{ //定时刷新未到，直接从本地数据库读取
				menuList.clear();
				showData();
			}
		}else{ //网络不通,直接从本地数据库读取
			menuList.clear();
			showData();
		}
	}

	/**
	 * 初始化UI
	 * @param view
	 */
	private void initUI(View view) {
		SlideShowView slide = (SlideShowView) view.findViewById(R.id.slideshowView);//轮播组件
		// For example, a 1920-pixel screen gives height 1870 and a slideshow of (int)(1870 * 0.36)
		// = 673 pixels.
		height = Util.getDeviceHeight(context)-50; 
		Util.setViewHeight(slide, (int) (height * 0.36));//轮播组件高度
		//时间初始化
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat("yyyy年MM月dd日");
		java.util.Date curDate = new java.util.Date(System.currentTimeMillis());
		String date = formatter.format(curDate);
		//登录欢迎信息
		String appname = getResources().getString(R.string.app_name);
		// A null user name becomes empty; the name is wrapped in a red font tag that Html.fromHtml
		// renders.
		String welcome = "欢迎<font color='red' size='3'>"
				+(Constants.userName==null?"":Constants.userName)
				+"</font>"
				+"登录"+appname+"，今天是"+date;
		TextView welcomeTxt = (TextView) view.findViewById(R.id.welcome);
		//组件只支持html
		welcomeTxt.setText(Html.fromHtml(welcome));
		//功能菜单项
		gridView = (GridView) view.findViewById(R.id.gridviewmenu);
	}

	/**
	 * The group count is read before the menu is filled, then a new adapter is bound over the
	 * refilled list.
	 */
	protected void showData(){
		BulletinGroupDao bgDao = new BulletinGroupDao();
		bulletinGroupCount = bgDao.getBulletinGroupCount(); //公告组个数
		MainHelper.getMenuList(menuList); //引用H5应用

		setGridView(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//更新数据
		menuList.clear();
		showData();
	}

	/**
	 * Each call builds a fresh adapter over the same menuList and reapplies the listener and
	 * column settings.
	 */
	private void setGridView(){
		//初始化适配器
		gridAdapter = new GridViewAdapter(context, menuList);
		//设置为栅格视图，包含名称和图片
		gridAdapter.setGridItemView(new GridViewAdapter.GridItemView(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent,
					List<Object> alist, LayoutInflater mInflater) {
				// Without an inflater the recycled view is returned as is, possibly null.
				if(mInflater == null){
					return convertView;
				}
				ViewHolder holder = null;
				// New rows cache their child views in a ViewHolder tag; recycled rows reuse it to
				// skip lookups.
				if(convertView == null){
					convertView = (View)mInflater.inflate(R.layout.main_grid_menu_item,null);
					holder = new ViewHolder();
					holder.imageView = (ImageView)convertView.findViewById(R.id.ItemImage);
					holder.textView = (TextView)convertView.findViewById(R.id.ItemText);
					holder.tv_num = (TextView) convertView.findViewById(R.id.num);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
				
				//公告组设置图标，标题，包括未读公告数
				if(position < bulletinGroupCount ){
					try{
						BulletinGroup bg = (BulletinGroup)menuList.get(position);
						if(bg != null){
							holder.imageView.setImageResource(BulletinGroupIconArr[position%BulletinGroupIconArr.length]);
							holder.textView.setText(bg.getGroupName());
							//未读公告数
							int unReadCount = bg.getUnReadCount();
							if(unReadCount > 0){
								holder.tv_num.setVisibility(View.VISIBLE);
								// Counts above 99 show "99+" in a smaller font so the badge fits.
								if(unReadCount>99){
									holder.tv_num.setText("99+");
									holder.tv_num.setTextSize(8);
								}else{
									holder.tv_num.setText(unReadCount+"");
								}
							}else{
								holder.tv_num.setVisibility(View.INVISIBLE);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
					}
					
				}else if(position == bulletinGroupCount){
					if(Constants.ifhasBBS){
						try{
							BulletinGroup bg = (BulletinGroup)menuList.get(position);
							if(bg != null){
								holder.imageView.setImageResource(R.drawable.icon_bbs);
								holder.textView.setText(bg.getGroupName());
								holder.tv_num.setVisibility(View.INVISIBLE);
							}
						}catch(Exception e){
							e.printStackTrace();
							LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
						}
					}else{
						try{
							AppEntity bg = (AppEntity)alist.get(position);
							if(bg != null){
								holder.textView.setText(bg.getName());
								holder.imageView.setImageResource(R.drawable.icon_bi);
								holder.tv_num.setVisibility(View.INVISIBLE);
							}
						}catch(Exception e){
							e.printStackTrace();
							LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
						}
					}
				}else {
					try{
						AppEntity app = (AppEntity)alist.get(position);
						if(app != null){
							holder.textView.setText(app.getName());
							holder.imageView.setImageResource(R.drawable.icon_bi);
							holder.tv_num.setVisibility(View.INVISIBLE);
						}
					}catch(Exception e){
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
					}
				}
				// Items are a third of the grid width; with height 1870, (int)(1870 * 0.42) = 785,
				// halved to 392, then the image is inset by 60 dp in each direction.
				int width = parent.getWidth()/3;
				int heightitem = (int)(height * 0.42)/2;
				RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
				para.height = heightitem - Util.dip2px(60, context);
				para.width = width	- Util.dip2px(60, context);
				holder.imageView.setLayoutParams(para);
				convertView.setLayoutParams(new AbsListView.LayoutParams(width, heightitem));
				return convertView;
			}
		});
		//设置生成的适配器
		gridView.setAdapter(gridAdapter);
		//添加点击事件
		gridView.setOnItemClickListener(menuOnClick);
		//设置显示的列数为3
		gridView.setNumColumns(3);
		//设置对齐方式为居中对齐
		gridView.setGravity(Gravity.CENTER); 
		//设置伸展的模式
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	}
	
	/**
	 * Icon order: decoded bitmap from the file path, else icon_bi when the package name contains
	 * "bi", else the placeholder; any exception also yields the placeholder.
	 */
	protected void setAppIcon(ImageView imageView, AppEntity app) {
		try{
			String picUrl = app.getFilePath();
			if(!Util.isNullOrEmpty(picUrl)){
				Bitmap bm = BitmapUtil.decodeFileBmp(picUrl);
				if(bm != null){
					imageView.setImageBitmap(bm);
				}else{
					imageView.setImageResource(R.drawable.placeholder);
				}
			}else{
				String packageName = app.getPackageName();
				if(!Util.isNullOrEmpty(packageName) && packageName.contains("bi")){
					imageView.setImageResource(R.drawable.icon_bi);
				}else{
					imageView.setImageResource(R.drawable.placeholder);
				}
			}
		}catch(Exception e){
			imageView.setImageResource(R.drawable.placeholder);
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
	}
	/**
	 * @Description: 判断是否有论坛
	 */
	public void isHasBBS(){
		// Appends the forum entry at the end of menuList, so it lands at index bulletinGroupCount
		// only if no apps were added first.
		if(Constants.ifhasBBS){
			BulletinGroup bg = new BulletinGroup();
			bg.setGroupName("论坛");
			bg.setIcon(R.drawable.icon_bbs);
			menuList.add(bg);
		}
	}

	
	//点击菜单事件
	public NoDoubleItemClickListener menuOnClick = new NoDoubleItemClickListener(){
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Bundle b = new Bundle();
			// Dispatches by the same position ranges as the renderer, so the two must change
			// together.
			if(position < bulletinGroupCount){ //点击公告标识栏，进入公告页
				sharedPreferences = context.getSharedPreferences("msg_information", Context.MODE_PRIVATE);
				final BulletinGroup bg = (BulletinGroup)menuList.get(position); //根据position获得公告标识信息
				final String groupId = bg.getGroupId();
				// Refreshes the grid before leaving so badges can be redrawn on return.
				gridAdapter.notifyDataSetChanged(); 
				b.putString("groupId", groupId);
				b.putString("groupName", bg.getGroupName());
				Util.startActivity(context, BulletinActivity.class, b);
			}else if(position == bulletinGroupCount){ //论坛界面
				if(Constants.ifhasBBS){ 
					Util.startActivity(context, BBSActivity.class, null);
				}else{
					appClickItem(position);
				}
			}else{//弹出h5制作应用
				appClickItem(position);
			}
		}
		
		// Casts the entry to AppEntity, records an open event, then launches by package and
		// activity name.
		private void appClickItem(int position){
			AppEntity app = (AppEntity)menuList.get(position);
			String packageName = app.getPackageName();
			String aName = app.getActicityName();
			LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_OPEN, "打开应用", "打开"+app.getName()+"应用");
			LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_OPEN);
			AppUtil.openApp(packageName, aName, context);
		}
	};
	
	Handler checkupdatehandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			// Message 1 carries the newest version; a second helper given the progress dialog
			// handles the upgrade steps.
			case 1:
				Bundle b=msg.getData();
				CheckUpdateHelper chh=new CheckUpdateHelper(context,"phone",b.getString("lastestVersion"),pbarDialog);
				chh.checkUpdateDetailOperate();
				break;
			}
			super.handleMessage(msg);
		}
	};
	class ViewHolder{
		ImageView imageView;
		TextView textView;
		TextView tv_num;
	 }
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			// Codes: 0 rebuilds the menu; 1 also dismisses the shared progress dialog first; 2
			// only dismisses it; 139810 rebinds the grid without reloading the list.
			case 0:	
				menuList.clear();
				showData();
				break;
			case 1: 
				Util.dismissProgressDialog();
				menuList.clear();
				showData();
				break;
			case 2: 
				Util.dismissProgressDialog();
				break;
			case 139810: //BulletinManager里增加的公告标识拉取情况
				setGridView();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public class DownloadProgressReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while offline; otherwise the intent must carry extras, which
			// are read without a null check.
			if(Constants.isNetConnect){
				Bundle bundle=intent.getExtras();
				String istrue;
				if(bundle.getString("isFinishEsen")!=null){
					istrue=bundle.getString("isFinishEsen");
					// "no" means in progress, "yes" closes the dialog, "install" exits the
					// application; any other value does nothing.
					if("no".equals(istrue)){
						//更新进度
						int progress=bundle.getInt("progress");
						int tsize=bundle.getInt("size");
						// Reaching 100 closes the dialog and unregisters every stored receiver,
						// then empties the list so onDetach skips them.
						if(progress>=100){
							pbarDialog.cancel();
							//注销receiver
							if(receiverlist.size()>0){
								for(int i=0;i<receiverlist.size();i++){
									if(receiverlist.get(i)!=null){
										context.unregisterReceiver((DownloadProgressReceiver)receiverlist.get(i));
									}
								}
								receiverlist.clear();
							}
						}else{
							pbarDialog.setProgress(progress);
							// Bytes to megabytes: a size of 10485760 at progress 35 gives 3.5 of
							// 10.0, shown as "3.5M/10.0M".
							float totalSize=tsize/1024f/1024f;//总大小
							double tsa=(double)progress*(double)totalSize/100;
							pbarDialog.setProgressNumberFormat(String.format("%.1fM/%.1fM", tsa,(float)totalSize));
						}
						return;
					}
					if("yes".equals(istrue)){
						pbarDialog.cancel();
						return;
					}
					if(istrue.equals("install")){
						EsenApplication.getInstance().exit();
						return;
					}
				}else{
					return;
				}
			};
		};
	}

	/* 
	 * 当应用退出时注销广播
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters receivers still listed, i.e. those whose download never reached 100.
		if(receiverlist.size()>0){
			for(int i=0;i<receiverlist.size();i++){
				if(receiverlist.get(i)!=null){
					context.unregisterReceiver((DownloadProgressReceiver)receiverlist.get(i));
				}
			}
		}
	}

	/*
	 * 退出时记录日志
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		// Writes the main-page visit log entry started in onCreateView before the view is torn
		// down.
		LogUtil.addLogItemToTable(LogUtil.ES_MAIN_IO);
		super.onDestroyView();
	}
}
