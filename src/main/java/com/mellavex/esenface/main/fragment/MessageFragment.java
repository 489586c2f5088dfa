package com.mellavex.esenface.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bulletin.activity.BulletinActivity;
import com.mellavex.esenface.bulletin.bean.BulletinGroup;
import com.mellavex.esenface.bulletin.dao.BulletinDao;
import com.mellavex.esenface.bulletin.dao.BulletinGroupDao;
import com.mellavex.esenface.interletter.activity.InterLetterListActivity;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息
 * 
 */
public class MessageFragment extends Fragment{
	private Context context;
	private List<Object> msgList = new ArrayList<Object>();
	private ListView lv; 
	private Receiver updateMsgReceiver;
	private ListViewAdapter adapter;
	private Bundle bundle;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		LogUtil.addLogItemToMap(LogUtil.ES_MSG_IO, "进入消息页面");
		// The dialog is shown and dismissed on the same thread around a synchronous load.
		Util.showProgressDialog(context, "", "加载中,请等待...");
		View view = inflater.inflate(R.layout.tab_message, container, false);
		lv = (ListView)view.findViewById(R.id.msg_list);
		initData();
		Util.dismissProgressDialog();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// getMsgListData appends to msgList, so clearing it first keeps rows from being doubled on
		// every resume.
		msgList.clear();
		getMsgListData();
		setListViewData(); 
	}

	private void initData(){
		getMsgListData(); //重新获取数据，更新msgList
		setListViewData(); 
		registerBroadcastToUpdateMsg(); //注册信息广播接收器，获取一条站内信时更新msgList
	}

	private void getMsgListData(){
		// Index 0 is always the internal-letter entry. The icon choice and the click handling both
		// depend on it.
		BulletinGroup bg0 = new BulletinGroup();
		bg0.setGroupName("站内信");
		msgList.add(bg0); //第一条为站内信

		BulletinGroupDao bgDao = new BulletinGroupDao();
		BulletinDao bdao = new BulletinDao();
		List<Object> bgList = bgDao.getBulletinGroupList(); //获取所有公告组
		if(bgList != null && bgList.size() > 0){
			for(int i=0;i< bgList.size() ;i++){
				BulletinGroup bg = (BulletinGroup) bgList.get(i);
				String groupId = bg.getGroupId();
				// The unread count shown is the new count plus the unread bulletins stored for the
				// group. For example, 2 new plus 3 unread gives 5.
				int unReadCount = bdao.getUnReadBulletinCountByGid(groupId,0); //对应公告标识的未读公告数
				//当前消息的未读数为新增消息数+未读公告数
				bg.setUnReadCount(bg.getNewCount()+unReadCount); 
				msgList.add(bg);
			}
		}
	}
	//注册信息广播接收器		
	private void registerBroadcastToUpdateMsg(){
		updateMsgReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.GET_ONE_MSG_RECEIVER");
		context.registerReceiver(updateMsgReceiver, intentFilter);
	}
	
	private void setListViewData(){
		adapter = new ListViewAdapter(context,msgList);
		adapter.setListItemView(new ListViewAdapter.ListItemView() {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent, List<Object> alist, LayoutInflater mInflater) {
				// A fresh row is inflated every time and convertView is ignored, so no badge state
				// carries over between rows.
				View rowView = mInflater.inflate(R.layout.tab_msg_listitem, null);
				TextView tv_title = (TextView) rowView.findViewById(R.id.app_title);
				ImageView imagetip = (ImageView) rowView.findViewById(R.id.app_tips);
				ImageView imageicon = (ImageView) rowView.findViewById(R.id.app_icon);
				BulletinGroup bg = (BulletinGroup) alist.get(position);
				imagetip.setVisibility(View.VISIBLE);
				tv_title.setText(bg.getGroupName());
				if(position == 0){ 
					imageicon.setImageResource(R.drawable.icon_station_letter0);
					if(Constants.hasReceivedMsg){ //是否接收到新消息
						imagetip.setImageResource(R.drawable.nav_icon_information_num);
					}
				}else{ 
					// The offset of one maps the first group to icon index 0, which matches the
					// main grid's icons.
					int[]iconArr = MainFragment.BulletinGroupIconArr;
					imageicon.setImageResource(
							iconArr[(position-1)%iconArr.length]);
				}
				if(bg.getUnReadCount() > 0){ 
					imagetip.setImageResource(R.drawable.nav_icon_information_num);
				}
				return rowView;
			}
		});

		lv.setAdapter(adapter); //加载到Message
		lv.setOnItemClickListener(msgListItemOnClick); //监听
	}
	// 点击子菜单栏触发
	public  NoDoubleItemClickListener msgListItemOnClick = new NoDoubleItemClickListener(){
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			bundle = new Bundle();
			if(position == 0){ //站内信点进站内信列表
				// The tip is hidden directly on the clicked row, and the flag is cleared so that
				// later redraws do not show it again.
				ImageView tip = (ImageView) v.findViewById(R.id.app_tips);
				tip.setVisibility(View.GONE); 
				startActivity(InterLetterListActivity.class);
				Constants.hasReceivedMsg = false;
			}else{ //其他消息点进公告流程
				BulletinGroup bg = (BulletinGroup) msgList.get(position);
				String groupId = bg.getGroupId(); 
				BulletinGroupDao bgDao = new BulletinGroupDao();
				// Only the stored new count is reset here. The item in memory keeps its count
				// until onResume rebuilds msgList.
				bgDao.updateNewCount(0, groupId);
				adapter.notifyDataSetChanged(); 
				bundle.putString("groupId", groupId);
				bundle.putString("groupName", bg.getGroupName());
				startActivity(BulletinActivity.class);
			}
		}
	};
	
	/**
	 * bundle must be assigned before this is called. The application context is not an Activity,
	 * so FLAG_ACTIVITY_NEW_TASK is needed to start the activity from it.
	 */
	private void startActivity(Class toClass){
		Intent intent = new Intent(EsenApplication.getContext(),toClass);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	//接收更新消息的广播通信
	public class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The handler rebinds the adapter on the main thread using the current msgList,
			// without reloading from the database.
			handler.sendEmptyMessage(0x011111);
		}
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 0 and the receiver's code are handled the same way.
			case 0:  
			case 0x011111: //广播中更新msg
				setListViewData();
				Util.dismissProgressDialog();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		LogUtil.addLogItemToTable(LogUtil.ES_MSG_IO);
		super.onDestroyView();
	}
}
