/*
 * Throttles list item clicks: subclasses implement onNoDoubleItemClick, and onItemClick forwards
 * an item click only one second or more after the last forwarded click. Every item of the list
 * shares one lastClickTime.
 */
package com.mellavex.esenface.util.util;

import android.view.View;
import android.widget.AdapterView;

/**
 * 防止列表项重复点击：an item click that comes within MIN_CLICK_DELAY_TIME of the last accepted one
 * is ignored.
 */
public abstract class NoDoubleItemClickListener implements AdapterView.OnItemClickListener {

	private static final long MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long currentTime = System.currentTimeMillis();
		// Ignored clicks do not move lastClickTime: of clicks at 600 and 1100 ms after an accepted
		// one, only the 1100 ms click is delivered.
		if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleItemClick(parent, view, position, id);
		}
	}

	public abstract void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id);
}
