/*
 * Shows discussion-forum groups as tabs, each tab holding a list of that group's topics, and opens
 * topic detail or a posting screen from there. onCreate either starts a background fetch whose
 * messages drive the handler, or messages the handler at once to use stored data. The handler's
 * data step fills groupList and bbslist in matching order, builds one ListView per group into
 * lvlist, and only then builds the tabs, so those three lists must stay index-aligned. With more
 * than three groups only a sliding window of three tabs exists, tracked by groupname and moved by
 * flings or by the overflow popup through setCurrent3Tab.
 */
package com.mellavex.esenface.bbs.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bbs.bean.BBSGroup;
import com.mellavex.esenface.bbs.bean.BBSTopic;
import com.mellavex.esenface.bbs.dao.BBSDao;
import com.mellavex.esenface.bbs.dao.TopicDao;
import com.mellavex.esenface.bbs.util.BBSHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.activity.EsenMainActivity;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBSActivity extends TabActivity implements View.OnTouchListener,GestureDetector.OnGestureListener{
	
	/**
	 * Visible only when there are more than three groups; opens the popup listing every group.
	 */
	private ImageButton morebtn; //最右边的溢出分组按钮
	private TabHost tabHost;	 //标签容器
	private GestureDetector mGestureDetector; //手势操作
	
	private Context context;
	private List<Object> groupList = new ArrayList<Object>();//论坛分组
	/**
	 * Maps tab position to group index, e.g. tabs showing groups 3, 4 and 5 give [3, 4, 5]; with
	 * three or fewer groups it is 0..n-1.
	 */
	private List<Integer> groupname = new ArrayList<Integer>();//当前tab分组对应的论坛分组
	/**
	 * Topic lists in the same order as groupList, so bbslist.get(i) belongs to group i.
	 */
	private List<List<Object>> bbslist = new ArrayList<List<Object>>();//存放所有论坛主题
	/**
	 * One ListView per group, same order as groupList; tab content factories look views up here by
	 * the group index held in the tab tag.
	 */
	private List<ListView> lvlist = new ArrayList<ListView>();//listview集合,每个listview对应一个组
	/**
	 * Reassigned for every group list, so after setup it holds only the last group's adapter.
	 */
	private ListViewAdapter la = null; //主题listview的适配器
	/**
	 * Group index passed in by the caller as text; it picks which group is shown first.
	 */
	private String lastCurrentGroupIndex;//最后选中的分组Index,默认为0
	/**
	 * Group index of the selected tab as text, because tab tags are group indexes as strings.
	 */
	private String index = "0";//tabHost选中项的index
	/**
	 * Group the three-tab window is built around when there are more than three groups.
	 */
	private int currentGroup = 0;//最中间对应的组
	
	private View mPopupWindowView;//分组
	private PopupWindow popupWindow;
	private ListViewAdapter morelistadapter;//弹出窗口中分组列表的adapter
	private ListView lv_more;//分组列表
	
	private ImageView divider;
	
	/**
	 * Lets onResume tell a return from background, logged in onStop, from an ordinary resume.
	 */
	private boolean isActive = true;//默认打开，表示当前处于前台
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_BBS_IN_OUT,"进入论坛");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_bbs_center);
		
		EsenApplication.getInstance().addActivity(this);
		context = this;
		
		morebtn = (ImageButton)findViewById(R.id.arrow);
		divider = (ImageView)findViewById(R.id.divider);
		mGestureDetector = new GestureDetector(this);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			lastCurrentGroupIndex = bundle.getString("currentGroupIndex");
		}
		
		tabHost = getTabHost();
		tabHost.setup();
		
		/**展示分组、主题、内容*/
		if(Constants.isNetConnect){//有网络
			Util.showProgressDialog(context,"", "加载中，请等待...");
			BBSHelper bh = new BBSHelper(handler);
			Thread t = new Thread(bh.getBBSGrouprunnable(R.drawable.icon_announcement));
			t.start();
		}else{//无网络，直接展示本地数据
			// No fetch is started here, so the handler must build the screen from stored groups
			// and topics only.
			handler.sendEmptyMessage(139810);
		}
	}
	
	/**初始化过程中使用的消息处理机制*/
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case BBSHelper.GET_BBS_LIST_BY_ID://获取论坛分组信息
				// A new helper bound to this handler continues the chain, whose later messages
				// return here.
				BBSHelper bh = new BBSHelper(context, handler); 
				//获取所有分组下的主题列表
				bh.getTopicListFromServerWithThread();
				break;
			case BBSHelper.INIT_BBS_DATA://获取所有分组下的主题列表
				BBSDao bd = new BBSDao();
				TopicDao td = new TopicDao();
				//本地分组和主题都获取完成才进入此步展示数据
				groupList = bd.getBBSGroupList();
				
				// Each group's topics are read from local storage in group order and appended,
				// which keeps bbslist aligned with groupList.
				int group_count =  groupList.size();//获取分组数
				
				/**把所有主题对应分组命名存于共享List */
				for(int i=0;i<group_count;i++){
					BBSGroup bg = (BBSGroup)groupList.get(i);
					String groupid = bg.getGroupid();
					List<Object> tempTopicList = td.getTopicListByGroupId(groupid);
					bbslist.add(tempTopicList);
				}
				
				// Order matters: the topic ListViews must exist in lvlist before initTab adds tabs
				// whose content factories read from it.
				initBBSTabWdget();//初始化分组组件
				initBBSTopicListView();//初始化主题组件
				// 0 is given as the fallback index when no start index came with the intent.
				int currentIndex = Util.str2int(lastCurrentGroupIndex,0);
				initTab(currentIndex);
				
				Util.dismissProgressDialog();
				break;
			case BBSHelper.NO_BBS_GROUP:
				Util.dismissProgressDialog();
				Util.showToast(context, "无分组");
				break;
			case BBSHelper.NO_BBS_TOPIC:
				Util.dismissProgressDialog();
				Util.showToast(context, "无主题");
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 分组主题切换内容
	 * */
	protected void createCurrentTab(int position){
		// Builds three tabs for a window starting at group 0, e.g. groups 0, 1 and 2; needs at
		// least three groups, which holds since the method is only used with more than three.
		if(position == 0){
			for(int i = 0; i<3; i++){
				groupname.add(i);
		        tabHost.addTab(tabHost.newTabSpec("" + i).setIndicator(((BBSGroup)groupList.get(i)).getGroupName()).setContent(new TabHost.TabContentFactory(){
					@Override
					public View createTabContent(String paramString) {
						return lvlist.get(Integer.parseInt(paramString));
					}
		        }));
	      }
		}else if(position == (groupList.size()-1)){
			for(int i = 2 ; i >= 0;i--){
				groupname.add(position-i);
				tabHost.addTab(tabHost.newTabSpec(""+(position-i)).setIndicator(((BBSGroup)groupList.get(position-i)).getGroupName()).setContent(new TabHost.TabContentFactory(){
					@Override
					public View createTabContent(String tag) {
						return lvlist.get(Integer.parseInt(tag));
					}
				}));
			}
		}else{
			// Otherwise the group sits in the middle: position 4 gives groups 3, 4 and 5, added
			// left to right.
			for(int i=1;i>=-1;i--){
				groupname.add(position-i);
				tabHost.addTab(tabHost.newTabSpec(""+(position-i)).setIndicator(((BBSGroup)groupList.get(position-i)).getGroupName()).setContent(new TabHost.TabContentFactory(){
					@Override
					public View createTabContent(String tag) {
						return lvlist.get(Integer.parseInt(tag));
					}
				}));
			}
		}
	}
	
	/**
	 * If the target group is already one of the three tabs only the selection moves; otherwise
	 * every tab is dropped and a new window is built around it.
	 */
	protected void setCurrent3Tab() {
		if(!groupname.contains(currentGroup)){
			tabHost.clearAllTabs();
			groupname.clear();
			this.createCurrentTab(currentGroup);
			this.setTabWidgetBottomLine();
			// Rebuilt windows are laid out so the group's tab position follows from where it sits
			// in the full list.
			setSelectedTab(currentGroup);//设置高亮显示
		}else{
			tabHost.setCurrentTab(groupname.indexOf(currentGroup));
			this.setTabWidgetBottomLine();
			this.setTextColor(groupname.indexOf(currentGroup));
		}
	}
	
	/**为分组中index设置高亮*/
	protected void setSelectedTab(int position) {
		// Matches the window shapes of createCurrentTab: first group is tab 0, last group is tab
		// 2, any other group is the middle tab.
		if(position == 0){
			tabHost.setCurrentTab(0);
			this.setTextColor(0);
		}else if(position == (groupList.size()-1)){
			tabHost.setCurrentTab(2);
			this.setTextColor(2);
		}else{
			tabHost.setCurrentTab(1);
			this.setTextColor(1);
		}
	}
	
	/**利用ListViewAdapter初始化分组列表*/
	@SuppressWarnings("deprecation")
	private void initBBSTabWdget(){
		// The popup shares groupList with the tab bar, so popup row i is group i.
		mPopupWindowView = LayoutInflater.from(context).inflate(R.layout.new_bbsgroup_cate, null);
		popupWindow = new PopupWindow(mPopupWindowView, 
        LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Closing the popup by any route puts back the divider and button background that
		// showDownListHandler changed.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				divider.setVisibility(View.VISIBLE);
				morebtn.setBackgroundResource(R.drawable.tab_border);
			}
		});
		
		lv_more = (ListView)mPopupWindowView.findViewById(R.id.cate_list);
		lv_more.setBackgroundResource(R.drawable.tab_more_listview_border);
		
		morelistadapter = new ListViewAdapter(context, groupList);
		morelistadapter.setListItemView(new ListViewAdapter.ListItemView(){
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent, List<Object> list,
					LayoutInflater inflater) {
				View v = null;
				if(inflater != null){
					v = inflater.inflate(R.layout.new_bbsgroup_listitem, null);
					TextView tv = (TextView)v.findViewById(R.id.cate);
					BBSGroup bg = (BBSGroup)list.get(position);
					String groupName = bg.getGroupName();
					tv.setText(Html.fromHtml(groupName));
					tv.setTextColor(Color.parseColor("#737373"));
				}
				return v;
			}
		});
		lv_more.setAdapter(morelistadapter);
		lv_more.setOnItemClickListener(morelistClickListener);
		
		// Focusable, outside-touchable and given a background so that a touch outside the popup
		// closes it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
	}
	
	NoDoubleItemClickListener morelistClickListener = new NoDoubleItemClickListener(){
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
			popupWindow.dismiss();
			// The popup row position is taken as the group index, since the popup lists groupList
			// in order.
			currentGroup = position;
			setCurrent3Tab();
		}
	};
	
	/**利用ListViewAdapter初始化各个主题列表*/
	private void initBBSTopicListView(){
		int bbslistsize = bbslist.size();
		// Builds exactly one list per group so lvlist indexes line up with group indexes.
		for(int i = 0 ;i < bbslistsize;i++){
			List<Object> topiclist = bbslist.get(i);
			ListView lv = new ListView(context);
			la = new ListViewAdapter(context,topiclist);
			
			la.setListItemView( new ListViewAdapter.ListItemView() {
				public View getView(int position, View convertView,ViewGroup parent, List<Object> list,LayoutInflater inflater) {
					if (inflater != null) {
						ViewHolder viewHolder = null;
						// A recycled row already has its views found and stored as the tag, so
						// only new rows are inflated.
						if (null == convertView) {
							convertView = inflater.inflate(R.layout.page_bbs_item, null);

							viewHolder = new ViewHolder();
							viewHolder.imageView = (ImageView) convertView.findViewById(R.id.bbs_icon);
							viewHolder.tv_title = (TextView) convertView.findViewById(R.id.bbs_title);
							viewHolder.tv_author = (TextView) convertView.findViewById(R.id.bbs_author);
							viewHolder.tv_time = (TextView) convertView.findViewById(R.id.bbs_time);
							
							convertView.setTag(viewHolder);
						} else {
							viewHolder = (ViewHolder) convertView.getTag();
						}
						BBSTopic bbs = (BBSTopic) list.get(position);
						viewHolder.tv_title.setText(Html.fromHtml(bbs.getName()));
						viewHolder.tv_author.setText(Html.fromHtml("发帖人:"+ bbs.getAuthorname()));
						
						String tempTime="";
						// The latest reply time is shown when present, otherwise the creation
						// time; each '-' is replaced by '/' and an empty value leaves the old text
						// on a recycled row.
						if(bbs.getRecentlyreplaytime()!=null){
							tempTime = bbs.getRecentlyreplaytime();
						}else{
							tempTime = bbs.getCreatetime();
						}
						if(!Util.isNullOrEmpty(tempTime)){
							viewHolder.tv_time.setText( tempTime.replace('-','/'));
						}
						viewHolder.imageView.setImageResource(R.drawable.icon_bbs_list);
					}
					return convertView;
				}
	        });
			//加载各主题分组的adapter
			lv.setAdapter(la);
			lv.setBackgroundColor(Color.parseColor("#ffffff"));
			// One shared listener serves every group's list, since it reads the topic from
			// whichever list was tapped.
			lv.setOnItemClickListener(showBBSDetailOnClick);
			
			//将各主题分组listview存于lvlist,目的是为了在TabHost加载时能够获取正确的分组信息
			lvlist.add(lv);
		}
	}
	
	static class ViewHolder{
		ImageView imageView;
		TextView tv_title;
		TextView tv_author;
		TextView tv_time;
	}
	
	/**点击查看主题详情*/
	public NoDoubleItemClickListener showBBSDetailOnClick = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The topic object is passed whole to the detail screen, so BBSTopic must be
			// serializable.
			BBSTopic bbs = (BBSTopic) parent.getAdapter().getItem(position);
			Bundle parms = new Bundle();
		    parms.putSerializable("bbsdetail", bbs);
		    Intent mIntent = new Intent(context, BBSDetailTextViewActivity.class);
		    mIntent.putExtras(parms);
		    // Reuses an existing detail screen from the back stack instead of stacking a new one.
		    mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    startActivity(mIntent);
		}
	};
	
	/**如果有分组，则加载tabHost,如果无分组则不处理*/
	private void initTab(int currentIndex) {
		// Cleared first so the tab-position-to-group map starts empty before tabs are added.
		groupname.clear();
		int gpl_size = groupList.size();
		
		if(gpl_size > 0){
			index = "" + currentIndex;
			// Three or fewer groups all fit, so every group gets a tab and groupname is simply
			// 0..n-1.
			if(gpl_size <= 3){
				for(int i = 0; i < gpl_size; i++){
					BBSGroup bbsgroup = (BBSGroup)groupList.get(i);
					tabHost.addTab(tabHost.newTabSpec(""+i).setIndicator(bbsgroup.getGroupName()).setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return lvlist.get(Integer.parseInt(tag));
						}
					}));
					groupname.add(i);
				}
				this.setTabWidgetBottomLine();//设置标签的底部样式
				// Assumes the passed start index is below the group count.
				tabHost.setCurrentTab(currentIndex);
				this.setTextColor(currentIndex);
			}else{
				morebtn.setVisibility(View.VISIBLE);//设置点下去的弹溢出分组对话框的三角按钮可见
				divider.setVisibility(View.VISIBLE);
				
				// More than three groups: only a three-tab window around the start group is built.
				tabHost.clearAllTabs();
				this.createCurrentTab(currentIndex);
				this.setTabWidgetBottomLine();
				this.setSelectedTab(currentIndex);
			}
			
			// The tab id is a group index, so indexOf turns it back into the tab position that
			// setTextColor needs.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					index = tabId;
					// Resets every title to black first; the selected one is then turned blue, so
					// the two calls must run in this order.
					setTabWidgetBottomLine();
					setTextColor(groupname.indexOf(Integer.parseInt(index)));
				}
			});
		}
		
	}
	
	/**设置标签底部线条*/
	@SuppressWarnings("deprecation")
	public void setTabWidgetBottomLine(){
		// Restyles every tab currently in the widget, so it must run again after tabs are rebuilt.
		TabWidget width = tabHost.getTabWidget();
		
		for (int i = 0; i < width.getChildCount(); i++) {
			View view = width.getChildAt(i);
			
			//不能排除只有一个分组的情况，不然会显示出底下边界
			view.setBackgroundResource(R.drawable.tab_selector);
			//设置标签居左对齐
			tabHost.getTabWidget().getChildAt(i).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			//改变标签字体风格和大小
	        TextView tx = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
	        tx.setTextColor(Color.parseColor("#000000"));
	        tx.setTextSize(15);
	        tx.setSingleLine();
	        tx.setEllipsize(TextUtils.TruncateAt.END);
		}
		//设置tab分割线
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_dividing_line);
	}
	
	/**设置选中tab字体风格*/
	public void setTextColor(int index){
	    // getChildAt gives null for an index out of range, such as -1 from indexOf, and then
	    // nothing is colored.
	    if(tabHost.getTabWidget().getChildAt(index)!= null){
	    	TextView tx = (TextView)tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
	    	tx.setTextColor(Color.parseColor("#1b94ff"));
	    }
	}
	
	/**返回主界面*/
	public void backHandler(View view){
		Util.backHandler(view, context, EsenMainActivity.class);
		this.overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Only the first back press is handled, not key repeats; it is consumed so the default
		// finish does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
			Util.backKeyHandler(context,EsenMainActivity.class);
			this.overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	/**销毁日志时间*/
	public void onDestroy() {
		super.onDestroy();
		// Closes the entry log opened in onCreate under the same key.
		LogUtil.addLogItemToTable(LogUtil.ES_BBS_IN_OUT);
	}

	/**弹出分组列表框*/
	public void showDownListHandler(View view){
		// Button and divider are changed before the toggle; the popup's dismiss listener puts them
		// back on close.
		morebtn.setBackgroundResource(R.drawable.tab_morebtn_selected);
		divider.setVisibility(View.INVISIBLE);
		if(!popupWindow.isShowing()){
			popupWindow.showAsDropDown(morebtn, 0, 0);
		}else{
			popupWindow.dismiss();
		}
		
	}
	
	/**跳转至发帖界面*/
	public void postHandler(View view){
		// Posting needs a target group, so with no groups only a message is shown.
		if(groupList.size() > 0){
			Bundle bundle = new Bundle();
			// index is the tag of the selected tab, meaning a group index as text. It starts as
			// the group shown when the screen opens.
			bundle.putString("index", index);
			
			Intent intent = new Intent(context, PostBBSActivity.class);
			intent.putExtras(bundle);
			
			// The full group list is sent too, presumably so the posting screen can offer other
			// groups.
			intent.putExtra("bbsgrouplist", (Serializable) groupList);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}else{
			Util.showToast(context, "没有分组,无法发帖");
		}
	}
	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	/**手指拖动 ,切换分组TAB*/
	private final static int FLING_MIN_DISTANCE = 20, FLING_MIN_VELOCITY = 0;
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	// A horizontal fling needs more than 300 pixels between start and end; a velocity floor of
    	// 0 accepts any non-zero speed.
    	float minMove = 300;//最小滑动距离
    	float minVelocity = 0;//最小滑动速度
        //触发动作
    	float x1 = e1.getX();
    	float x2 = e2.getX();
    	float y1 = e1.getY();
    	float y2 = e2.getY();
    	
    	int tabcount = tabHost.getTabWidget().getChildCount();
    	int currentTabIndex = tabHost.getCurrentTab() ;
    	// With fewer than two groups there is nowhere to move, so the fling is not consumed.
    	if(groupList.size() < 2){//无分组或仅有一个分组
    		return false;
    	}else if(groupList.size() <= 3){//不足4个标签
    		//左滑动事件
    		if(x1-x2 > minMove && Math.abs(velocityX) > minVelocity){           
    			//滑至标签界面的最右端时不动，否则往右移动一个位置
    			currentTabIndex = (currentTabIndex+1>tabcount)?tabcount-1:currentTabIndex+1;    			
    			tabHost.setCurrentTab(currentTabIndex);	
    		}//右滑动事件
    		else if(x2-x1 > minMove && Math.abs(velocityX) > minVelocity){
    			//滑至标签界面的最左端时不动，否则往左移动一个位置
    			currentTabIndex = (currentTabIndex-1<0)?0:currentTabIndex-1;
    			tabHost.setCurrentTab(currentTabIndex);
    		}else if(y1-y2 > minMove && Math.abs(velocityY) > minVelocity){
    			// Vertical flings are reported as handled but change nothing.
    			return true;
    		}else if(y2-y1 > minMove && Math.abs(velocityY) > minVelocity){
    			return true;
    		}
    	}else{//tab标签超过3个，触发动作改变tab内容，中心位置为currentGroup
    		// With more than three groups the selected tab position is turned into its group
    		// before moving by one.
    		currentGroup = groupname.get(currentTabIndex);
    		//左滑动事件
    		if(x1-x2 > minMove && Math.abs(velocityX) > minVelocity){           
    			//滑至最后一个分组时不动，否则往右移动一个位置
    			if(currentGroup < groupList.size()-1){
    				// Example: 7 groups, tabs 3, 4, 5 with group 5 selected; a left fling gives
    				// group 6, which is not shown, so the window is rebuilt as 4, 5, 6.
    				currentGroup++;
    				this.setCurrent3Tab();
    			}
    		}//右滑动事件
    		else if(x2-x1 > minMove && Math.abs(velocityX) > minVelocity){
    			//滑至第一个分组时不动，否则往左移动一个位置
    			if(currentGroup > 0){
    				currentGroup--;
    				this.setCurrent3Tab();
    			}
    		}else if(y1-y2 > minMove && Math.abs(velocityY) > minVelocity){
    			return true;
    		}else if(y2-y1 > minMove && Math.abs(velocityY) > minVelocity){
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, so flings are seen even
		// over the topic lists that handle touches themselves.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Logs the app session end only when the whole app has gone to the background, not when
		// another of its screens covers this one.
		if(Util.isRunningBackground(this)){
			isActive = false;
			LogUtil.addLogItemToTable(LogUtil.ES_START_FINISH);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Opens a new session log only after onStop has closed one, keeping the map and table
		// entries paired.
		if(!isActive){
			isActive = true;
			LogUtil.addLogItemToMap(LogUtil.ES_START_FINISH,"开启移动平台");
		}
	}
}
