/*
 * Shows a countdown progress dialog: on creation it loads its layout, removes the background dim,
 * spins the loading image once shown, and starts a Timer ticking every second. Each tick posts the
 * remaining seconds to a Handler, which updates the text while the count is positive and dismisses
 * the dialog and cancels the timer at zero.
 */
package com.mellavex.esenface.personalsetting.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavex.esenface.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomTimingProgressDialog extends ProgressDialog
{

	private TextView dialog_tv_test;
	private long time;

	private Timer timer;

	public CustomTimingProgressDialog(Context context, long time)
	{
		super(context);
		init(time);
	}

	private void init(long time)
	{
		this.time = time;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_timing_progress_dialog);
		setScreenBrightness();

		setOnShowListener(new OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{

				ImageView image = (ImageView) findViewById(R.id.loading_img);
				Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				anim.setRepeatCount(Animation.INFINITE);
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());

				image.startAnimation(anim);

			}
		});

		dialog_tv_test = (TextView) findViewById(R.id.dialog_tv_test);

		// 初始化计时器
		timer = new Timer();

		// The first tick fires at once, then one every 1000 ms. With time=3 the text shows 3, 2,
		// 1, and the fourth tick, carrying 0, dismisses the dialog.
		timer.schedule(timerTask, 0, 1000);

	}

	/**
	 * The timer runs on its own thread, so it passes each value to this Handler instead of
	 * touching views itself.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{

			if (msg.what > 0)
			{
				dialog_tv_test.setText("请等待" + msg.what + "秒后重试...");
			}
			else
			{
				dialogDismiss();
			}

		}
	};

	TimerTask timerTask = new TimerTask()
	{

		@Override
		public void run()
		{

			Message msg = new Message();
			// Sends the current value before decrementing; the long is narrowed to int for
			// msg.what.
			msg.what = (int) time;
			handler.sendMessage(msg);
			time--;
		}
	};

	/**
	 * 去掉对话框背后的变暗效果
	 */
	private void setScreenBrightness()
	{
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;// 背景不变暗
		window.setAttributes(lp);

	}

	public void dialogDismiss()
	{
		dismiss();
		timer.cancel();
	}

}
