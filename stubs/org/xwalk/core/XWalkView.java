/*
 * Each WebView callback goes to whichever resource client is set when it fires, and the hidden
 * texture view sits in the frame beneath the WebView.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Stand-in for Crosswalk's XWalkView (not available here): a FrameLayout holding an
 * android.webkit.WebView, to which every call is handed on. JavaScript, DOM storage and file
 * access are on, as in Crosswalk. The resource client hears of page start, finish and progress
 * through a WebViewClient and a WebChromeClient.
 * Unlike Crosswalk, WebView (API 17 and later, with targetSdkVersion 17 or more) exposes to
 * JavaScript only the bridge methods annotated with android.webkit.JavascriptInterface; methods
 * annotated only with org.xwalk.core.JavascriptInterface are not callable from the page.
 * WebView draws into no TextureView; a hidden one (PageTexture) stands where Crosswalk's would be,
 * and its bitmap is a picture of the WebView, so a search for the page's TextureView finds it.
 */
public class XWalkView extends FrameLayout {
	private final WebView webView;
	private XWalkResourceClient resourceClient;

	public XWalkView(Context context, Activity activity) {
		super(context);
		webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (resourceClient != null) {
					resourceClient.onLoadStarted(XWalkView.this, url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (resourceClient != null) {
					resourceClient.onLoadFinished(XWalkView.this, url);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (resourceClient != null) {
					resourceClient.onProgressChanged(XWalkView.this, newProgress);
				}
			}
		});
		addView(new PageTexture(context));
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Never shown; getBitmap draws the WebView as it is now. */
	private class PageTexture extends TextureView {
		PageTexture(Context context) {
			super(context);
			setVisibility(GONE);
		}

		@Override
		public Bitmap getBitmap() {
			// Unlike TextureView.getBitmap, which returns null while its surface is unavailable or
			// its size is zero, this throws from Bitmap.createBitmap while the WebView has zero
			// width or height, as before its first layout.
			Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
			webView.draw(new Canvas(bitmap));
			return bitmap;
		}
	}

	public void setResourceClient(XWalkResourceClient client) {
		this.resourceClient = client;
	}

	/**
	 * Loads url, or, when content is given, that content with url as its base.
	 */
	public void load(String url, String content) {
		webView.getSettings().setAllowUniversalAccessFromFileURLs(
				XWalkPreferences.getValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE));
		if (content != null) {
			webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(url);
		}
	}

	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		webView.evaluateJavascript(script, callback);
	}

	public void clearCache(boolean includeDiskFiles) {
		webView.clearCache(includeDiskFiles);
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return new XWalkNavigationHistory(webView);
	}

	public void stopLoading() {
		webView.stopLoading();
	}

	public void pauseTimers() {
		webView.pauseTimers();
	}

	public void onDestroy() {
		removeView(webView);
		webView.destroy();
	}
}
