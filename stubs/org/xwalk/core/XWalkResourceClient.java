/*
 * The constructor drops its view; subclasses override callbacks.
 */
package org.xwalk.core;

/**
 * Stand-in for Crosswalk's XWalkResourceClient (not available here): told by XWalkView when a
 * page starts and finishes loading and how far it has got. Does nothing by itself.
 */
public class XWalkResourceClient {

	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public void onProgressChanged(XWalkView view, int progressInPercent) {
	}
}
