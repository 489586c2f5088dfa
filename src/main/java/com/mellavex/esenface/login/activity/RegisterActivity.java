/*
 * Lets the user request registration of this device. It shows the device UUID and collects a
 * description, then a background thread sends id, uuid, act=registerdevice and the trimmed
 * description to the server with the session id. URL, session id and user id come from intent
 * extras, falling back to the Constants fields when an extra is absent. A result code of 3 shows a
 * notice that approval is pending, then clears the default server and opens ServerManagerActivity;
 * any other code shows a failure toast. Leaving by the back button or the back key also clears the
 * default server.
 */
package com.mellavex.esenface.login.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.personalsetting.server.activity.ServerManagerActivity;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends BaseActivity
{
	private String des;
	private String id;
	private String uuid;
	private Context context;
	/**
	 * Message codes passed from the registration thread to handler.
	 */
	public final int REG_FAIL = 0x11111;
	public final int REG_TIP = 0x33333;
	private String url;
	private String sessionid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		EsenApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		// Runs before setContentView, which is what the window-feature request requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		context = this;
		final Intent intent = getIntent();
		this.uuid = Util.getDeviceUuid(context);
		this.url = intent.getStringExtra("url");
		// Each of these three values falls back to the shared Constants field only when its extra
		// is missing.
		if(intent.getStringExtra("url")==(null)){
			this.url = Constants.serverUrl;
		}
		this.sessionid = intent.getStringExtra("sessionid");
		if(intent.getStringExtra("sessionid")==(null)){
			this.sessionid = Constants.sessionId;
		}
		this.id = intent.getStringExtra("id");
		if(intent.getStringExtra("id")==(null)){
			this.id = Constants.userId;
		}
		
		
		
		TextView uuidText = (TextView) findViewById(R.id.uuidText);
		uuidText.setText("设备标识：" + uuid);
		final EditText descEdit = (EditText) findViewById(R.id.descEdit);
		// Caps the description at Constants.MAX_REGISTER_DESC_COUNT characters.
		descEdit.addTextChangedListener(Util.setMaxEditCount(descEdit,
				Constants.MAX_REGISTER_DESC_COUNT, context));
		
		
		Button registerBtn = (Button) findViewById(R.id.registerBtn);
		
		registerBtn.setOnClickListener(new NoDoubleClickListener()
		{
			public void onNoDoubleClick(View v)
			{
				des = descEdit.getText().toString();
				// Whitespace-only input is rejected. des is kept in a field because
				// doRegisterServer reads it on the worker thread.
				if(des.trim().isEmpty()){
					Util.showToast(RegisterActivity.this, "请输入设备描述信息");
				}else{
					//注册
					new Thread(runnable).start();
				}
			
			}
		});
		// Closes any progress dialog opened through Util, if one is showing.
		Util.dismissProgressDialog();
	}

	Runnable runnable = new Runnable()
	{
		public void run()
		{
			// Only the code 3 counts as a submitted request; every other code, including errors,
			// is reported as a failure.
			if (doRegisterServer() == 3)
			{
				handler.sendEmptyMessage(REG_TIP);
			}
			else
			{
				handler.sendEmptyMessage(REG_FAIL);
			}
		}
	};
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case REG_FAIL:
				{
					Util.showToast(context, "注册失败");
					break;
				}
				case REG_TIP:
				{
					new AlertDialog.Builder(RegisterActivity.this)
							.setTitle("")
							.setMessage(
									"请求注册的审核已发送至管理员,请等待审核通过后再登陆。")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int which)
										{
											ServerDao serverdao=new ServerDao();
											// The default server is cleared before returning to
											// server management.
											serverdao.clearDefServer();
											Intent intent = new Intent(context,
													ServerManagerActivity.class);
											startActivity(intent);
											finish();
										}
									}).create().show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private int doRegisterServer()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("act", "registerdevice"));
		params.add(new BasicNameValuePair("des", des.trim()));

		return Util.getLoginInfoFromServer(url,
				params,sessionid);
	}

	public void backHandler(View view)
	{
		ServerDao serverdao=new ServerDao();
		serverdao.clearDefServer();
		Util.backHandler(view, context, ServerManagerActivity.class);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean exit = false;
		// Requiring a repeat count of 0 means a held key triggers the navigation only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0))
		{// 按了返回键
			ServerDao serverdao=new ServerDao();
			serverdao.clearDefServer();
			Util.backKeyHandler(context, ServerManagerActivity.class);
			exit = true;
		}
		else
		{
			exit = super.onKeyDown(keyCode, event);
		}
		return exit;
	}

	@Override
	public void prePage()
	{

	}

}
