/*
 * RelativeLayout that, after its own handling, forwards each size change to at most one registered
 * listener. This lets a screen react when its layout is resized.
 */
package com.mellavex.esenface.contacts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 可监听尺寸变化的RelativeLayout（如软键盘弹出、收起时布局高度改变）
 */
public class EsenRelativeLayout extends RelativeLayout {
	public interface OnSizeChangedListener {
		// 布局尺寸变化时回调
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private OnSizeChangedListener listener;

	public EsenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, only the superclass handles the change.
		if (listener != null) {
			listener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
