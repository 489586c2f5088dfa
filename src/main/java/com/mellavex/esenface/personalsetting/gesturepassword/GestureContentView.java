/*
 * Lays out a square 3×3 grid of point images, one side per screen width, and creates the
 * GestureDrawline overlay that handles touches on them. Both views share the same points list, so
 * the overlay hit-tests and recolours the very ImageViews this grid positions. setParentView must
 * be called to put the grid and the overlay on screen.
 */
package com.mellavex.esenface.personalsetting.gesturepassword;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellavex.esenface.R;

/**
 * 手势密码面板：3x3 九个点，加上覆盖其上的连线层 GestureDrawline
 */
public class GestureContentView extends ViewGroup {
	// 面板边长（屏幕宽度）
	private int size;
	private List<ImageView> points = new ArrayList<ImageView>();
	private GestureDrawline gestureDrawline;

	/**
	 * @param isVerify 是否为验证模式（否则为设置手势密码）
	 * @param passWord 验证模式下要比较的密码
	 * @param callBack 手势输入完成后的回调
	 */
	public GestureContentView(Context context, boolean isVerify, String passWord,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		// Screen width in pixels; it fixes the side of the grid and of the overlay alike.
		size = context.getResources().getDisplayMetrics().widthPixels;
		// Points are added row by row, so list index i is gesture digit i + 1 (index 0 top-left,
		// index 8 bottom-right).
		for (int i = 0; i < 9; i++) {
			ImageView point = new ImageView(context);
			point.setImageResource(R.drawable.gesture_node_normal);
			point.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(point);
			points.add(point);
		}
		// The overlay gets this exact list, so positions set in onLayout are the ones it uses for
		// hit tests and line ends.
		gestureDrawline = new GestureDrawline(context, points, isVerify, passWord, callBack);
	}

	/**
	 * 把九个点和连线层加入容器，大小为屏幕宽度的正方形
	 */
	public void setParentView(ViewGroup parent) {
		// The grid and the overlay are given the same size and added grid first, so the overlay is
		// drawn on top and receives the touches.
		LayoutParams layoutParams = new LayoutParams(size, size);
		setLayoutParams(layoutParams);
		gestureDrawline.setLayoutParams(new LayoutParams(size, size));
		parent.addView(this);
		parent.addView(gestureDrawline);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each node is a sixth of the side, which is half of its grid cell.
		int nodeSize = size / 6;
		int nodeSpec = MeasureSpec.makeMeasureSpec(nodeSize, MeasureSpec.EXACTLY);
		for (ImageView point : points) {
			point.measure(nodeSpec, nodeSpec);
		}
		// Always reports size × size, whatever the parent's specs.
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 每个点居中放在自己的格子里
		int blockSize = size / 3;
		int nodeSize = size / 6;
		// Worked example for a width of 1080: blockSize 360, nodeSize 180, offset 90, so index 4
		// (the centre) spans 450 to 630 on both axes.
		int offset = (blockSize - nodeSize) / 2;
		for (int i = 0; i < points.size(); i++) {
			int left = (i % 3) * blockSize + offset;
			int top = (i / 3) * blockSize + offset;
			points.get(i).layout(left, top, left + nodeSize, top + nodeSize);
		}
	}

	/**
	 * 延时清除已画的连线
	 * @param delayTime 毫秒
	 */
	public void clearDrawlineState(long delayTime) {
		// Delegates to the overlay, which owns the selection state.
		gestureDrawline.clearDrawlineState(delayTime);
	}
}
