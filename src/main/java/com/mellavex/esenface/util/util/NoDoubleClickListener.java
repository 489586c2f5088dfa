/*
 * Throttles a click handler: subclasses implement onNoDoubleClick, and onClick forwards a click
 * only when at least one second has passed since the last forwarded one. Each instance keeps its
 * own lastClickTime, so views sharing one instance share the throttle.
 */
package com.mellavex.esenface.util.util;

import android.view.View;

/**
 * 防止重复点击：a click that comes within MIN_CLICK_DELAY_TIME of the last accepted one is ignored.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// lastClickTime starts at 0, so the first click always passes.
		if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
