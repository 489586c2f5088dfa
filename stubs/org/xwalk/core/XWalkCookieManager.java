package org.xwalk.core;

import android.webkit.CookieManager;

/**
 * Stand-in for Crosswalk's XWalkCookieManager (not available here): hands each call on to
 * android.webkit.CookieManager, whose cookies the XWalkView's WebView uses.
 */
public class XWalkCookieManager {

	public XWalkCookieManager() {
	}

	public void removeAllCookie() {
		CookieManager.getInstance().removeAllCookie();
	}

	public void setAcceptFileSchemeCookies(boolean accept) {
		CookieManager.setAcceptFileSchemeCookies(accept);
	}

	public void setAcceptCookie(boolean accept) {
		CookieManager.getInstance().setAcceptCookie(accept);
	}

	public void setCookie(String url, String value) {
		CookieManager.getInstance().setCookie(url, value);
	}
}
