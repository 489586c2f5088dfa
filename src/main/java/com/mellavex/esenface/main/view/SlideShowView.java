/*
 * Banner that rotates three fixed images on a timer and shows a row of dots marking the current
 * page. A Handler reposts slideTask every SLIDE_INTERVAL while the view is attached to a window.
 * The automatic steps and manual swipes share currentItem, so rotation always continues from
 * whatever page is on screen.
 */
package com.mellavex.esenface.main.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellavex.esenface.R;

/**
 * 首页轮播组件：banner_01..03 三张图片自动轮播，下方圆点指示当前页
 */
public class SlideShowView extends FrameLayout {
	// 轮播间隔（毫秒）
	private static final long SLIDE_INTERVAL = 5000;
	// 轮播图片
	private static final int[] IMAGE_IDS = { R.drawable.banner_01, R.drawable.banner_02, R.drawable.banner_03 };

	private ViewPager viewPager;
	private ImageView[] imageViews;
	private View[] dotViews;
	/**
	 * Written by both slideTask and the page listener; it always holds the index of the page last
	 * shown.
	 */
	private int currentItem = 0;
	private Handler handler = new Handler();

	// 切换到下一张
	private Runnable slideTask = new Runnable() {
		@Override
		public void run() {
			// Wraps around the image count: with three images, 2 becomes 0.
			currentItem = (currentItem + 1) % imageViews.length;
			viewPager.setCurrentItem(currentItem);
			// Reposts itself, so the task repeats until onDetachedFromWindow removes it.
			handler.postDelayed(this, SLIDE_INTERVAL);
		}
	};

	/**
	 * The inflated layout must contain viewPager and v_dot1 to v_dot3; dotViews has three entries,
	 * one for each image.
	 */
	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		imageViews = new ImageView[IMAGE_IDS.length];
		for (int i = 0; i < IMAGE_IDS.length; i++) {
			ImageView view = new ImageView(context);
			view.setImageResource(IMAGE_IDS[i]);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews[i] = view;
		}
		dotViews = new View[] { findViewById(R.id.v_dot1), findViewById(R.id.v_dot2), findViewById(R.id.v_dot3) };
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new SlideAdapter());
		viewPager.setOnPageChangeListener(new SlidePageChangeListener());
		// The initial page 0 is marked directly, because the listener reacts only to later page
		// changes.
		setDots(0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rotation starts only once the view is on screen.
		handler.postDelayed(slideTask, SLIDE_INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the pending task stops the loop and keeps the handler from holding this view
		// after it leaves the window.
		handler.removeCallbacks(slideTask);
		super.onDetachedFromWindow();
	}

	/**
	 * 当前页的圆点高亮
	 */
	private void setDots(int position) {
		for (int i = 0; i < dotViews.length; i++) {
			dotViews[i].setBackgroundResource(i == position ? R.drawable.dot_focus : R.drawable.dot_blur);
		}
	}

	private class SlideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews[position]);
			return imageViews[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class SlidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Syncing with manual swipes makes the next automatic step go to the page after the
			// one the user chose; the timer itself is not reset.
			currentItem = position;
			setDots(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
