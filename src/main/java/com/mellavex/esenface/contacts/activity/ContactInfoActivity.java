/*
 * Shows one contact's details, taken from the serialized Person passed in the "person" intent
 * extra, with buttons to dial, email or send an internal message. ContactDao.getPersonInfo fills
 * userinfoListItems, which a SimpleAdapter maps by its "title" and "content" keys into list rows.
 * Tapping row 1 dials and row 2 emails. Phone and email buttons are disabled and greyed out when
 * their value is empty; the phone button is also disabled when Util.ableCall() is false. A log
 * entry is opened in onCreate and written to its table in onDestroy.
 */
package com.mellavex.esenface.contacts.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.interletter.activity.MsgToOneActivity;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private ListView listview;
	private List<Map<String, Object>> userinfoListItems = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private Person personObj;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_CONTACT_INFO, "查看联系人资料");
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		EsenApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_personalinfo);
		context = this;
		initUI();
	}

	private void initUI() {
		// Every view setup below depends on this Person; when it is null, the buttons keep no
		// listeners and the list stays empty.
		personObj = (Person) getIntent().getExtras().getSerializable("person");

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_info);
		ImageView iv_photo = (ImageView) findViewById(R.id.person_photo);
		iv_photo.setImageResource(R.drawable.icon_list_contacts_02);
		TextView tv_name = (TextView) findViewById(R.id.person_name);
		TextView info = (TextView) findViewById(R.id.person_info);

		listview = (ListView) findViewById(R.id.info_list);
		ImageButton telBtn = (ImageButton) findViewById(R.id.tel_btn);
		View interLetterBtn = findViewById(R.id.interletter_btn);
		interLetterBtn.setOnClickListener(this);
		ImageButton emailBtn = (ImageButton) findViewById(R.id.email_btn);

		if (personObj != null) {
			if (!Util.ableCall() || Util.isNullOrEmpty(personObj.getTel())) {
				telBtn.setEnabled(false);
				telBtn.setBackgroundDrawable(getTransparentBackgroud());
			} else {
				telBtn.setOnClickListener(this);
			}
			
			if (Util.isNullOrEmpty(personObj.getEmail())) {
				emailBtn.setEnabled(false);
				emailBtn.setBackgroundDrawable(getTransparentBackgroud());
			} else {
				emailBtn.setOnClickListener(this);
			}

			// 名称过长时缩小字号并增高信息区域
			if (personObj.getCaption().length() >= 64) {
				tv_name.setTextSize(15.0f);
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
				linearParams.height = 500;
				rl.setLayoutParams(linearParams);
			}

			tv_name.setText(personObj.getCaption());

			ContactDao contactdao = new ContactDao();
			// getPersonInfo fills userinfoListItems as a side effect, so the adapter below must be
			// built after this call. The returned Person's orgId supplies the organisation path
			// text.
			Person person = contactdao.getPersonInfo(personObj.getUserId(),
					userinfoListItems);
			String orgid = person.getOrgId();
			info.setText(contactdao.getPath(orgid));

			adapter = new SimpleAdapter(this, userinfoListItems,
					R.layout.page_personalinfo_item, new String[] { "title",
							"content" }, new int[] { R.id.p_title,
							R.id.p_content });
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(contactInfoListener);
		}
	}

	/**
	 * Despite its name, returns an opaque light grey (#dddddd) rectangle with 4-pixel rounded
	 * corners and a 2-pixel border of the same colour, used to mark a disabled button.
	 */
	private Drawable getTransparentBackgroud() {
		Drawable d = new GradientDrawable();
		((GradientDrawable) d).setShape(GradientDrawable.RECTANGLE);
		
		int bgColorInt = Color.parseColor("#dddddd");
		((GradientDrawable) d).setStroke(2, bgColorInt);
		((GradientDrawable) d).setColor(bgColorInt);
		((GradientDrawable) d).setCornerRadius(4);
		return d;
	}

	/**
	 * Opens a mailto compose screen with fixed subject and body text. It shows a toast instead
	 * when no installed app handles the intent.
	 */
	protected void sendEmail() {
		if (Util.isNullOrEmpty(personObj.getEmail())) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
				+ personObj.getEmail()));
		intent.putExtra(Intent.EXTRA_SUBJECT, "这是标题");
		intent.putExtra(Intent.EXTRA_TEXT, "这是内容");

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Util.showToast(this, "请安装相关Email应用！！！");
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	protected void call() {
		String tel = personObj.getTel();
		if (Util.isNullOrEmpty(tel)) {
			return;
		}
		Intent intent = new Intent("android.intent.action.DIAL", Uri
				.parse("tel:" + tel));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void backHandler(View v) {
		onBackPressed();
	}

	/**
	 * Row positions are fixed: 1 dials, gated by Util.ableCall() like the phone button, and 2
	 * emails. Other rows do nothing.
	 */
	public NoDoubleItemClickListener contactInfoListener = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> adapter, View view,
				int position, long paramlong) {
			if (position ==1) {
				if(Util.ableCall()){
					call();
				}
			} else if (position == 2) {
				sendEmail();
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.addLogItemToTable(LogUtil.ES_CONTACT_INFO);
	}

	@Override
	public void prePage() {
		onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is fed to the gesture detector inherited from BaseActivity before normal
		// dispatch; the detector's result does not change the return value.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tel_btn:
			call();
			break;
		case R.id.email_btn:
			sendEmail();
			break;

		case R.id.interletter_btn:
			if (personObj != null) {
				sendInterLetterMsg(personObj);
			}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * The InterMessage carries the contact as recipient and the signed-in user from Constants as
	 * sender. REORDER_TO_FRONT brings an existing MsgToOneActivity forward instead of stacking a
	 * new one.
	 */
	protected void sendInterLetterMsg(Person person){
		Intent intent = new Intent(this, MsgToOneActivity.class);
		Bundle bundle = new Bundle();
		InterMessage msg = new InterMessage(person.getUserId(), person.getCaption(), Constants.userId, Constants.userName);
		
		bundle.putSerializable("msg", msg);
		intent.putExtras(bundle);
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
