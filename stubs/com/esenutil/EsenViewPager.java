package com.esenutil;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the maker's com.esenutil.EsenViewPager (vendor utility jar, not available here):
 * a support-v4 ViewPager whose swiping can be switched off (setScanScroll) and which takes a page
 * transformer. support-v4 r7 has no ViewPager.PageTransformer, so the interface is nested here
 * and applied to every page whenever the pager scrolls or lays out its pages. r7 jumps without
 * calling onPageScrolled on setCurrentItem(item, false), so the transform follows the scroll
 * itself (onScrollChanged).
 */
public class EsenViewPager extends ViewPager {

	/** Called for each page with its position: 0 is the page shown, -1 one page left, 1 one right. */
	public interface PageTransformer {
		void transformPage(View page, float position);
	}

	private boolean scanScroll = true;
	private PageTransformer pageTransformer;
	private boolean reverseDrawingOrder;

	public EsenViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false: the user cannot swipe between pages (setCurrentItem still works). */
	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	/**
	 * @param reverseDrawingOrder true draws the pages from the last to the first, so a page on the
	 *            left is drawn over the one on its right
	 */
	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
		this.reverseDrawingOrder = reverseDrawingOrder;
		this.pageTransformer = transformer;
		setChildrenDrawingOrderEnabled(transformer != null);
		transformPages();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scanScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scanScroll && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		transformPages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		transformPages();
	}

	/** Each page's position relative to the current scroll, as ViewPager computes it. */
	private void transformPages() {
		int clientWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (pageTransformer == null || clientWidth <= 0) {
			return;
		}
		int scrollX = getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (((LayoutParams) child.getLayoutParams()).isDecor) {
				continue;
			}
			pageTransformer.transformPage(child, (float) (child.getLeft() - scrollX) / clientWidth);
		}
	}

	/** With a transformer, pages are drawn in page order (left to right), or reversed. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		List<View> order = new ArrayList<View>();
		for (int c = 0; c < childCount; c++) {
			order.add(getChildAt(c));
		}
		Collections.sort(order, new Comparator<View>() {
			@Override
			public int compare(View a, View b) {
				int d = a.getLeft() - b.getLeft();
				return reverseDrawingOrder ? -d : d;
			}
		});
		return indexOfChild(order.get(i));
	}
}
