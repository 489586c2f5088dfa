package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stand-in for Crosswalk's XWalkNavigationHistory (not available here): the back/forward list of
 * the WebView inside an XWalkView.
 */
public class XWalkNavigationHistory {
	private final WebView webView;

	XWalkNavigationHistory(WebView webView) {
		this.webView = webView;
	}

	public void clear() {
		webView.clearHistory();
	}
}
