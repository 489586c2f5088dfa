/*
 * Contact picker whose four tabs edit one shared selection in the static idList and captionList.
 * The count and names are shown in static text views that every tab updates. Intent extras can
 * pre-fill the selection, and confirm either opens a one-to-one chat directly or asks
 * MsgToSomeHelper to create or update a message group, whose result comes back through handler.
 * Because the organisation tab reuses the directory's global Constants.paths and contactflag,
 * onCreate copies them and onDestroy restores them.
 */
package com.mellavex.esenface.interletter.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.fragment.OrgFragment;
import com.mellavex.esenface.contacts.fragment.SearchFragment;
import com.mellavex.esenface.interletter.adapter.ChooseItemAdapter;
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.interletter.util.MsgConst;
import com.mellavex.esenface.interletter.util.MsgToSomeHelper;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 选择联系人：最近联系人、人员、部门、组织机构四个页签，选中的人员和组织保存在静态的idList/captionList中，
 * 组织以"org$all$"+组织id保存。确定后一个联系人进入一对一消息，多个联系人创建消息群；
 * 带gid进入时为修改该消息群的成员。
 * 组织机构页签是通讯录的组织树（OrgFragment，标题"组织机构"为顶层），在"interletter"模式下点击条目为选中，
 * 箭头进入下级；它和通讯录页面共用Constants.paths与Constants.contactflag，所以这里先保存、关闭时还原。
 */
public class ChooseContactActivity extends BaseActivity implements SearchFragment.OnOkBtnListener {

	/**
	 * 选中的id和名称，各页签的列表、通讯录页面都直接读写这两个list，所以只清空不重新赋值
	 */
	public static ArrayList<String> idList = new ArrayList<String>();
	public static ArrayList<String> captionList = new ArrayList<String>();
	/**
	 * Static so that the fragments, which are static nested classes, can refresh the header; they
	 * point at the views of the most recently created instance.
	 */
	public static TextView tv_nums, tv_personnames;
	public static boolean isSearchFragmentOpen = false;

	private Context context;
	private String gid;//修改消息群成员时才有值
	private Button okBtn;
	private Button[] tabBtns;
	/**
	 * Values of Constants.contactflag and Constants.paths at creation time, put back in onDestroy
	 * so the directory screen sees its own state again.
	 */
	private String mainContactFlag;
	private List<Fragment> mainPaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contact);
		EsenApplication.getInstance().addActivity(this);
		context = this;
		mainContactFlag = Constants.contactflag;
		// A copy is needed because showTab clears Constants.paths in place; keeping the same list
		// reference would lose the saved entries.
		mainPaths = new ArrayList<Fragment>(Constants.paths);
		isSearchFragmentOpen = false;

		// Cleared first because the lists are static and still hold the previous visit's
		// selection.
		idList.clear();
		captionList.clear();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			gid = bundle.getString("gid");
			ArrayList<String> ids = bundle.getStringArrayList("idList");
			ArrayList<String> captions = bundle.getStringArrayList("captionList");
			// Pre-fills only when both lists are present; positions pair an id with its caption,
			// so the two must have matching lengths.
			if (ids != null && captions != null) {
				idList.addAll(ids);
				captionList.addAll(captions);
			}
		}

		tv_nums = (TextView) findViewById(R.id.num);
		tv_personnames = (TextView) findViewById(R.id.text);
		tv_nums.setText(idList.size() + "人");
		// Strips the brackets from List.toString: [A, B] becomes "A, B", and an empty list "[]"
		// becomes "".
		String names = captionList.toString();
		tv_personnames.setText(names.substring(1, names.length() - 1));

		okBtn = (Button) findViewById(R.id.ok);
		okBtn.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				confirm();
			}
		});

		// The array position of each button is the index its click passes to showTab.
		tabBtns = new Button[] { (Button) findViewById(R.id.lastest), (Button) findViewById(R.id.person), (Button) findViewById(R.id.org),
				(Button) findViewById(R.id.contacts) };
		for (int i = 0; i < tabBtns.length; i++) {
			final int index = i;
			tabBtns[i].setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					showTab(index);
				}
			});
		}
		showTab(0);
	}

	/**
	 * 切换页签：0最近联系人，1人员，2部门，3组织机构。搜索页会把contactflag改成"search"，所以每次切换都设回"interletter"
	 */
	private void showTab(int index) {
		for (int i = 0; i < tabBtns.length; i++) {
			tabBtns[i].setTextColor(i == index ? Color.parseColor("#1E6FBF") : Color.parseColor("#333333"));
		}
		Constants.contactflag = "interletter";
		Fragment fragment;
		if (index == 0) {
			fragment = new LastestListFragment();
		} else if (index == 1) {
			fragment = new PersonListFragment();
		} else if (index == 2) {
			fragment = new OrgListFragment();
		} else {
			// Builds a fresh top-level OrgFragment with parentId "--" every time this tab is
			// opened.
			fragment = new OrgFragment();
			Bundle args = new Bundle();
			args.putString("parentId", "--");
			args.putString("caption", "组织机构");
			fragment.setArguments(args);
			// 下级组织的返回按钮回到paths中的上一个，顶层是第一个
			Constants.paths.clear();
			Constants.paths.add(fragment);
		}
		isSearchFragmentOpen = false;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// replace discards the previous tab's fragment without a back-stack entry, so the
		// selection survives only through the static lists.
		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}

	/**
	 * 确定：修改消息群成员；一个联系人（人员或组织）进入一对一消息；多个联系人先创建消息群
	 */
	private void confirm() {
		// With nothing selected, only a toast is shown and there is no navigation.
		if (idList.size() == 0) {
			Util.showToast(context, "请选择联系人");
			return;
		}
		// A single contact outside group editing needs no server call: the chat opens locally,
		// with the contact as sender and the current user as receiver.
		if (Util.isNullOrEmpty(gid) && idList.size() == 1) {
			InterMessage msg = new InterMessage(idList.get(0), captionList.get(0), Constants.userId, Constants.userName);
			Intent intent = new Intent(context, MsgToOneActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("msg", msg);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			return;
		}
		// Group creation and update both need the server, so they stop here when offline; the
		// selection stays intact.
		if (!Constants.isNetConnect) {
			Util.showToast(context, "未连接上服务器");
			return;
		}
		Util.showProgressDialog(context, "", "加载中,请等待...");
		MsgToSomeHelper helper = new MsgToSomeHelper(context, handler);
		if (Util.isNullOrEmpty(gid)) {
			// A new random gid is assigned before the request, so the success branch of handler
			// can store and open the group under the same id.
			gid = String.valueOf(UUID.randomUUID());
			// Copies are sent so that later taps in the still-open picker cannot alter the lists
			// handed to the helper.
			helper.createMsgGroup(gid, new ArrayList<String>(idList), new ArrayList<String>(captionList), handler);
		} else {
			helper.updateMsgGroup(gid, new ArrayList<String>(idList), new ArrayList<String>(captionList), handler);
		}
	}

	/**
	 * 消息群创建或修改的结果；成功后写入本地消息群表（MsgToSomeActivity从中读成员），再进入群消息页面
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every result, so the progress dialog shown by confirm always closes.
			Util.dismissProgressDialog();
			String ids = MsgToSomeHelper.listToString(idList);
			String names = MsgToSomeHelper.listToString(captionList);
			InterMessageDao msgDao = new InterMessageDao();
			switch (msg.what) {
				case MsgConst.CREATE_GROUP_SUCCESS:
					msgDao.insertMessageGroup(new InterMessageGroup(gid, names, ids, names));
					turnToMsgToSomeActivity();
					break;
				case MsgConst.CREATE_GROUP_FAIL:
					// 下次确定时重新生成gid
					gid = null;
					Util.showToast(context, "创建失败");
					break;
				case MsgConst.UPDATE_GROUP_SUCCESS:
					msgDao.updateMessageGroup(new InterMessageGroup(gid, names, ids, names));
					turnToMsgToSomeActivity();
					break;
				case MsgConst.UPDATE_GROUP_FAIL:
					// On update failure gid stays set, so a retry updates the same group again.
					Util.showToast(context, "修改失败");
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Opens the group chat for gid and closes the picker, so Back does not return here.
	 */
	private void turnToMsgToSomeActivity() {
		Intent intent = new Intent(context, MsgToSomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("gid", gid);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * 搜索页面关闭时显示确定按钮
	 */
	@Override
	public void OnOkBtnHide(String visible) {
		if ("visible".equals(visible)) {
			okBtn.setVisibility(View.VISIBLE);
		} else {
			okBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores what onCreate saved; clear followed by addAll keeps the same shared list
		// object.
		Constants.contactflag = mainContactFlag;
		Constants.paths.clear();
		Constants.paths.addAll(mainPaths);
		isSearchFragmentOpen = false;
	}

	public void backHandler(View view) {
		finish();
	}

	/**
	 * 搜索页面用addToBackStack返回人员页签，所以返回键直接关闭页面，不回退fragment
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 acts only on the first press and ignores auto-repeat while the key
		// is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void prePage() {
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch also goes to the inherited gesture detector before normal dispatch, so a
		// child consuming the event does not hide it from the detector.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 最近联系人页签：最近消息的联系人（人员或组织），点击选中或取消
	 */
	public static class LastestListFragment extends Fragment {
		private List<Object> lastestList = new ArrayList<Object>();
		private ChooseItemAdapter adapter;
		private ListView lv;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			lv = new ListView(getActivity());
			InterMessageDao msgDao = new InterMessageDao();
			msgDao.getLastestContacts(lastestList);
			// The adapter gets the same static lists that the click handler below edits.
			adapter = new ChooseItemAdapter(getActivity(), Constants.CONTACT_MSG, lastestList, idList, captionList);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					InterMessage msg = (InterMessage) lastestList.get(position);
					String id = msg.getSenderId();
					String caption = msg.getSenderName();
					// Toggle: a selected id is removed together with its caption, otherwise both
					// are appended, which keeps the two lists in step.
					if (idList.contains(id)) {
						idList.remove(id);
						captionList.remove(caption);
					} else {
						idList.add(id);
						captionList.add(caption);
					}
					tv_nums.setText(idList.size() + "人");
					String names = captionList.toString();
					tv_personnames.setText(names.substring(1, names.length() - 1));
					adapter.updateItemView(lv, position, id);
				}
			});
			return lv;
		}
	}
}
