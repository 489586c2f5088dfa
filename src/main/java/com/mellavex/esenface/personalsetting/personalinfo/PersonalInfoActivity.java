/*
 * Shows the signed-in user's profile as a list and lets the user switch to an edit mode that
 * checks the phone and email, sends them to the server on a background thread, and on success
 * writes them to the local contact store. Both adapters wrap the same listItems list, so changing
 * mode only swaps the ListView adapter and toggles the button bar and the edit button. The flag
 * field records the mode, and the title-bar back handler, the back key and prePage all go through
 * doBack. The worker thread reports back through handler, which does the UI work.
 */
package com.mellavex.esenface.personalsetting.personalinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人资料界面
 */
public class PersonalInfoActivity extends BaseActivity {

	private Context context;

	private TextView titlebar;
	private Button editBtn;
	private LinearLayout ll_btn;
	private ListView lv;

	/**
	 * Holds Constants.READ or Constants.EDIT; doBack uses it to decide between leaving the screen
	 * and leaving edit mode.
	 */
	private int flag = Constants.READ;// 查看还是编辑

	/**
	 * Both adapters are built over the same listItems, so reloading that list affects whichever
	 * adapter is attached.
	 */
	private PersonalInfoItemAdapter adapterread;// 查看时的adapter
	private PersonalInfoItemAdapter adapteredit;// 编辑时的adapter

	private List<Map<String, Object>> listItems;

	private ContactDao contactdao;

	/**
	 * The server reply must be exactly this string to count as success.
	 */
	protected static final String RETURN_SUCCESS = "1";
	protected static final int MODIFY_SUCCESS = 3;
	protected static final int MODIFY_FAIL = 4;
	/**
	 * These codes become msg.what values that handler switches on.
	 */
	protected static final int TEL_ERROR_FORMAT = 1;
	protected static final int EMAIL_ERROR_FORMAT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LogUtil.addLogItemToMap(LogUtil.ES_PERSONALSETTING_INFO, "查看个人资料");

		EsenApplication.getInstance().addActivity(this);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_personalinfo_edit);
		this.context = this;
		initUI();
	}

	/**
	 * 初始化UI组件
	 */
	private void initUI() {
		titlebar = (TextView) findViewById(R.id.titlebar);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		// The OK/Cancel bar is shown only in edit mode.
		ll_btn.setVisibility(View.GONE);

		editBtn = (Button) findViewById(R.id.info_edit_btn);
		lv = (ListView) findViewById(R.id.info_list);

		ImageView personphoto = (ImageView) findViewById(R.id.person_photo);
		personphoto.setImageResource(R.drawable.icon_list_contacts_02);

		TextView tv_name = (TextView) findViewById(R.id.person_name);
		TextView tv_info = (TextView) findViewById(R.id.person_info);

		listItems = new ArrayList<Map<String, Object>>();

		contactdao = new ContactDao();

		// listItems is passed in here and is the same list both adapters display below.
		final Person person = contactdao.getPersonInfo(Constants.userId,
				listItems);

		// With no person or an empty caption, the name and organisation path keep their layout
		// defaults.
		if (person != null && !Util.isNullOrEmpty(person.getCaption())) {
			tv_name.setText(person.getCaption());
			tv_info.setText(contactdao.getPath(person.getOrgId()));
		}

		adapterread = new PersonalInfoItemAdapter(this, listItems, Constants.READ);
		adapteredit = new PersonalInfoItemAdapter(this, listItems, Constants.EDIT);
		lv.setAdapter(adapterread);

	}

	public void backHandler(View view) {
		doBack();
	}

	// 返回键处理方法
	private void doBack() {
		// In edit mode, back only returns to the read view and does not save.
		if (flag == Constants.READ) {
			onBackPressed(); 
		} else {
			showReadView(); 
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// A repeat count of 0 means holding the key fires once; returning true consumes it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			doBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void editInfoHandler(View view) {
		if (Constants.isNetConnect) {
			// The account with id "admin" cannot edit its profile.
			if (Constants.userId.equals("admin")) {
				Util.showToast(context, "超级管理员不可修改资料");
			} else {
				
				LogUtil.addLogItemToMap(
						LogUtil.ES_PERSONALSETTING_INFO_EDIT, "修改个人资料");
				
				flag = Constants.EDIT;
				titlebar.setText("编辑资料");
				
				lv.setAdapter(adapteredit);
				ll_btn.setVisibility(View.VISIBLE);
				editBtn.setVisibility(View.GONE);
				
				LogUtil.addLogItemToTable(LogUtil.ES_PERSONALSETTING_INFO_EDIT);	
			}
		} else {
			Util.showToast(context, "请先连接网络");
		}
	}

	public void cancelHandler(View view) {
		showReadView();
	}

	public void okHandler(View view) {
		if (Constants.isNetConnect) {
			// The network request runs off the main thread and reports back only through handler.
			new Thread(saveInfo).start();
		} else {
			Util.showToast(context, "请先连接网络");
		}
	}

	Runnable saveInfo = new Runnable() {

		public void run() {

			// Reads by position: rows 0, 1 and 2 of the list must hold user id, phone and email in
			// that order.
			String userid = ((Map<String, Object>) adapteredit.getItem(0))
					.get("content").toString();

			String tel = ((Map<String, Object>) adapteredit.getItem(1))
					.get("content").toString();
			String email = ((Map<String, Object>) adapteredit.getItem(2))
					.get("content").toString();

			// Empty values pass; only non-empty ones are format-checked, phone first, so at most
			// one error toast appears.
			if (!Util.isNullOrEmpty(tel) && !Util.isMobileNO(tel)) {
				handler.sendEmptyMessage(TEL_ERROR_FORMAT);
			} else if (!Util.isNullOrEmpty(email) && !Util.isEmail(email)) {
				handler.sendEmptyMessage(EMAIL_ERROR_FORMAT);
			} else {
				String Url = Constants.serverUrl + "esmain/mobileplatorg.do";
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("act", "modifyUserInfo"));
				params.add(new BasicNameValuePair("userid", userid));
				params.add(new BasicNameValuePair("tel", tel));
				params.add(new BasicNameValuePair("email", email));

				String content = Util.getStringFromURL(Url, params);
				// The empty check guards against a null reply before equals is called.
				if (!Util.isNullOrEmpty(content)
						&& content.equals(RETURN_SUCCESS)) {
					// The local store is updated only after the server confirms, keeping the two
					// in step.
					contactdao.editPersonalInfo(tel, email, userid);
					handler.sendEmptyMessage(MODIFY_SUCCESS);
				} else {
					handler.sendEmptyMessage(MODIFY_FAIL);
				}
			}
		}
	};

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TEL_ERROR_FORMAT:
				Util.showToast(context, "电话格式有误！");
				break;

			case EMAIL_ERROR_FORMAT:
				Util.showToast(context, "邮件格式有误！");
				break;

			case MODIFY_SUCCESS:
				// The read view is refreshed, then showReadView reloads the list and leaves edit
				// mode.
				adapterread.notifyDataSetChanged();
				Util.showToast(context, "修改完成！");
				showReadView();
				break;

			case MODIFY_FAIL:
				Util.showToast(context, "修改失败！");
				break;
			default:
				break;
			}
		}
	};

	private void showReadView() {
		flag = Constants.READ;
		titlebar.setText("个人资料");
		// Reloads listItems from the local store, so after Cancel the read view shows the stored
		// values.
		contactdao.getPersonInfo(Constants.userId, listItems);
		lv.setAdapter(adapterread);

		ll_btn.setVisibility(View.GONE);
		editBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		LogUtil.addLogItemToTable(LogUtil.ES_PERSONALSETTING_INFO);
	}

	/**
	 * 返回上个界面
	 */
	@Override
	public void prePage() {
		doBack();
	}

	/**
	 * 控给GestureDetector处理，用于实现滑动
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every touch for swipe handling, while normal dispatch still
		// proceeds.
		this.mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

}
