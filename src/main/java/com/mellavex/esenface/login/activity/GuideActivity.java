/*
 * Shows a full-screen, three-page swipeable introduction whose last page starts the login flow
 * through LoginUtil. The three page views are inflated once in onCreate and held in views, which
 * GuidePagerAdapter hands back to the ViewPager as its pages. The LoginUtil handler is cleared in
 * onDestroy, so messages posted during login cannot reach a destroyed activity.
 */
package com.mellavex.esenface.login.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.login.util.LoginUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次安装的引导页：三页滑动，最后一页的按钮进入登录（同 IndexActivity 的 GO_HOME）
 */
public class GuideActivity extends BaseActivity {

	private Context context;
	private LoginUtil loginUtil;
	private List<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with the application so that it is tracked along with the app's other
		// activities.
		EsenApplication.getInstance().addActivity(this);
		// 全屏，同启动页
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(flag, flag);
		// Comes after requestWindowFeature, because Android rejects a window feature requested
		// once content has been set.
		setContentView(R.layout.guide);
		context = this;
		loginUtil = new LoginUtil(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent; the ViewPager gives each page its own layout params when the
		// adapter adds it.
		views.add(inflater.inflate(R.layout.guide_one, null));
		views.add(inflater.inflate(R.layout.guide_two, null));
		View lastPage = inflater.inflate(R.layout.guide_three, null);
		views.add(lastPage);

		// NoDoubleClickListener filters out a rapid second tap, so doLogin is not started twice.
		lastPage.findViewById(R.id.guide_three_iv_start_weibo).setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// LoginUtil finishes this activity once it opens the next screen.
				loginUtil.doLogin(Constants.IS_DEFAULT_SERVER_fLAG);
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		// The adapter reads views, so it is set only after all three pages are in the list.
		viewPager.setAdapter(new GuidePagerAdapter());
	}

	/**
	 * Pages are never recreated: instantiateItem adds the same stored view back and destroyItem
	 * only detaches it, so page state survives swiping away and back.
	 */
	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			// The page view itself is the key object, which is why isViewFromObject can compare by
			// identity.
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Left empty; this activity has no previous-page behaviour.
	 */
	@Override
	public void prePage() {
	}

	@Override
	public void onDestroy() {
		// 防止内存泄露，移除登录 handler 上未处理的消息
		if (loginUtil.handler != null) {
			loginUtil.handler.removeCallbacksAndMessages(null);
			loginUtil.handler = null;
		}
		// Called after the handler is cleared, so no pending login message runs during or after
		// teardown.
		super.onDestroy();
	}
}
