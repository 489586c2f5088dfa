package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for Handmark's (Chris Banes') PullToRefreshBase (not available here): a vertical
 * layout holding a refresh indicator above the refreshable view. Dragging down while the view
 * is at its top, by more than a threshold, starts a refresh: the indicator shows and the
 * listener's onPullDownToRefresh is called; onRefreshComplete hides the indicator. Only the
 * pull-down mode; the ptr* XML attributes are ignored.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final ProgressBar indicator;
	private final T refreshableView;
	private final int touchSlop;
	private final float pullThreshold;
	private OnRefreshListener2<T> listener;
	private boolean pullEnabled = true;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		indicator = new ProgressBar(context);
		indicator.setIndeterminate(true);
		indicator.setVisibility(GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(indicator, lp);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = 60 * context.getResources().getDisplayMetrics().density;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its first content at the top, so a pull may start. */
	protected abstract boolean isReadyForPullStart();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** Shows the indicator and then calls onPullDownToRefresh, as a pull would; nothing if refreshing. */
	public void setRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		indicator.setVisibility(VISIBLE);
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}
		});
	}

	public void onRefreshComplete() {
		refreshing = false;
		indicator.setVisibility(GONE);
	}

	public void setPullToRefreshEnabled(boolean enable) {
		pullEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pullEnabled || refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - downY > touchSlop && isReadyForPullStart()) {
				pulling = true;
			}
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pulling = false;
			if (action == MotionEvent.ACTION_UP && ev.getY() - downY >= pullThreshold) {
				setRefreshing();
			}
		}
		return true;
	}
}
