package com.esensoft;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mellavex.esenface.util.Const4Phone;

/**
 * Stand-in for the maker's com.esensoft.CaptureActivity (QR code scanner on the camera, not
 * available here). Instead of a camera it shows a field where the scanned text is typed. OK opens
 * AddServerActivity (which closed itself when it started the scanner) with the text as the
 * extra "url", which AddServerActivity puts into the server address field, and closes this
 * screen.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText text = new EditText(this);
		text.setHint("二维码内容");
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(CaptureActivity.this, Const4Phone.CLASSNAME_AddServer);
				intent.putExtra("url", text.getText().toString());
				startActivity(intent);
				finish();
			}
		});
		layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}
}
