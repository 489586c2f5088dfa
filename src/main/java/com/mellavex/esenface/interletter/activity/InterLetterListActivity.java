/*
 * Message list that shows the latest message for each contact and each message group from the
 * local database. It rebuilds its adapter on resume, on a new-message broadcast, and when the
 * server fetch started in onCreate reports back. Tapping a row marks that conversation read in the
 * database and opens the one-to-one or group chat screen. The receiver is registered in onCreate
 * and unregistered in onDestroy, and the log item started on create is written out on destroy.
 */
package com.mellavex.esenface.interletter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.interletter.util.InterLetterListHelper;
import com.mellavex.esenface.interletter.util.MsgConst;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 站内信列表：每个联系人、每个消息群显示最后一条消息
 */
public class InterLetterListActivity extends BaseActivity {

	private Context context;
	private ListView msgLv;
	private ListViewAdapter adapter;
	private List<Object> msgList = new ArrayList<Object>();
	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private Receiver updateMsgReceiver;

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView iv_pic;
		ImageView iv_tip;
		TextView tv_name;
		TextView tv_time;
		TextView tv_content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, since window features cannot be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interletter_list);
		EsenApplication.getInstance().addActivity(this);
		context = this;
		// Starts an in/out log entry under this key; onDestroy writes it to the log table with
		// addLogItemToTable.
		LogUtil.addLogItemToMap(LogUtil.ES_INTERLETTER_LIST_IN_OUT, "进入站内信列表");

		msgLv = (ListView) findViewById(R.id.sitemsg_list);
		msgLv.setOnItemClickListener(itemOnClick);
		findViewById(R.id.write_btn).setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent(context, ChooseContactActivity.class);
				// REORDER_TO_FRONT brings an existing picker instance forward instead of stacking
				// a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		// 本地数据在onResume中显示；联网时再从服务器取新消息，取到后handler刷新列表
		if (Constants.isNetConnect) {
			InterLetterListHelper helper = new InterLetterListHelper(context, handler);
			helper.getInterLetterFromServer();
		}
		// Registered for the whole activity lifetime, not just while visible, so broadcasts also
		// refresh the list while it is behind a chat screen.
		registerBroadcastToUpdateMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 首次进入和从会话页面返回时都重新读取，已读标记可能已改变
		setAdapter();
	}

	/**
	 * 从数据库取每个联系人、每个消息群的最后一条消息，按时间倒序显示
	 */
	private void setAdapter() {
		// Refills the same msgList object that itemOnClick reads, so row positions and click
		// positions stay aligned.
		InterLetterListHelper.getDataForListView(msgList);
		InterLetterListHelper.compareDateDesc(msgList);
		adapter = new ListViewAdapter(context, msgList);
		adapter.setListItemView(new ListViewAdapter.ListItemView() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater layoutInflater) {
				if (layoutInflater != null) {
					ViewHolder holder;
					// On first use of a row view, inflate it and cache its children; recycled rows
					// reuse the cached holder.
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.interletter_list_item, null);
						holder = new ViewHolder();
						holder.iv_pic = (ImageView) convertView.findViewById(R.id.contact_pic);
						holder.iv_tip = (ImageView) convertView.findViewById(R.id.newmsg_tip);
						holder.tv_name = (TextView) convertView.findViewById(R.id.contact_name);
						holder.tv_time = (TextView) convertView.findViewById(R.id.contact_time);
						holder.tv_content = (TextView) convertView.findViewById(R.id.contact_content);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					InterMessage msg = (InterMessage) list.get(position);
					String gid = msg.getGroupId();
					// A non-empty group id marks a group conversation; its name comes from the
					// local group table, with one lookup per row drawn.
					if (!Util.isNullOrEmpty(gid)) { // 消息群
						InterMessageDao msgDao = new InterMessageDao();
						InterMessageGroup group = msgDao.findMsgGroupById(gid);
						// Falls back to the sender name when the group is not in the local table.
						holder.tv_name.setText(group != null ? group.getGroupName() : msg.getSenderName());
						holder.iv_pic.setImageResource(R.drawable.icon_list_contacts_03);
					} else {
						holder.tv_name.setText(msg.getSenderName());
						// A sender id containing ORG_PREFIX is an organisation and gets the
						// organisation icon; a null id gets the person icon.
						if (msg.getSenderId() != null && msg.getSenderId().contains(MsgConst.ORG_PREFIX)) {
							holder.iv_pic.setImageResource(R.drawable.icon_list_organization_01);
						} else {
							holder.iv_pic.setImageResource(R.drawable.icon_list_contacts_02);
						}
					}
					String content = msg.getContent();
					// Content is HTML, so it is converted to plain text for the preview; null or
					// empty content shows nothing.
					holder.tv_content.setText(Util.isNullOrEmpty(content) ? "" : Html.fromHtml(content).toString());
					holder.tv_time.setText(msg.getSendDate());
					// Only IS_NOT_READ shows the new-message marker; any other value hides it,
					// which also clears the marker on a recycled row.
					if (msg.getIsRead() == MsgConst.IS_NOT_READ) {
						holder.iv_tip.setVisibility(View.VISIBLE);
					} else {
						holder.iv_tip.setVisibility(View.GONE);
					}
				}
				return convertView;
			}
		});
		msgLv.setAdapter(adapter);
	}

	/**
	 * 点击会话：消息群进入MsgToSomeActivity，联系人进入MsgToOneActivity，并标记为已读
	 */
	NoDoubleItemClickListener itemOnClick = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads msgList, which the last setAdapter call filled, so positions match the
			// displayed rows.
			InterMessage msg = (InterMessage) msgList.get(position);
			InterMessageDao msgDao = new InterMessageDao();
			String gid = msg.getGroupId();
			Intent intent;
			Bundle bundle = new Bundle();
			if (!Util.isNullOrEmpty(gid)) {
				// Marks the whole conversation read before leaving; onResume then redraws the row
				// without the marker.
				msgDao.updateIsReadByGid(MsgConst.IS_READ, gid);
				intent = new Intent(context, MsgToSomeActivity.class);
				bundle.putString("gid", gid);
			} else {
				msgDao.updateIsReadBySenderId(MsgConst.IS_READ, msg.getSenderId());
				intent = new Intent(context, MsgToOneActivity.class);
				// 与ContactInfoActivity相同：senderId为对方，receiverId为当前用户
				bundle.putSerializable("msg", new InterMessage(msg.getSenderId(), msg.getSenderName(), Constants.userId, Constants.userName));
			}
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	};

	private void registerBroadcastToUpdateMsg() {
		updateMsgReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		// Both the one-to-one and the group new-message actions trigger the same refresh.
		filter.addAction("android.intent.action.GET_ONE_MSG_RECEIVER");
		filter.addAction("android.intent.action.GET_SOME_MSG_RECEIVER");
		registerReceiver(updateMsgReceiver, filter);
	}

	/**
	 * 收到新消息广播时刷新列表
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the database rather than using the broadcast contents, then clears both
			// global new-message flags because the list now shows those messages.
			setAdapter();
			Constants.hasNewMsgOne = false;
			Constants.hasNewMsgSome = false;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// The only message acted on; it reloads the list from the database.
				case MsgConst.UPDATE_UI_LISTVIEW:
					setAdapter();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; leaving it out would leak the receiver.
		unregisterReceiver(updateMsgReceiver);
		LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_LIST_IN_OUT);
	}

	public void backHandler(View view) {
		// Uses onBackPressed rather than finish, so the back button, the back key and prePage all
		// leave the same way.
		onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts on the first press only; held-key repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void prePage() {
		onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches go to the inherited gesture detector first, then dispatch normally.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
