/*
 * Transparent overlay that turns a drag across the nine grid points into a digit string and draws
 * lines between the chosen points. Touch events add points to selectedPoints and code; on finger
 * up, checkCode either compares the string with passWord (verify mode) or hands it to the callback
 * (set mode). State is reset by a new touch-down, by a cancel, or by clearDrawlineState after a
 * delay, which all run clearState.
 */
package com.mellavex.esenface.personalsetting.gesturepassword;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mellavex.esenface.R;

/**
 * 手势密码连线层：覆盖在九个点之上，记录手指经过的点并画出连线
 */
public class GestureDrawline extends View {
	/**
	 * 手势输入完成后的回调
	 */
	public interface GestureCallBack {
		// 设置手势时，返回输入的手势密码
		void onGestureCodeInput(String inputCode);

		// 验证手势时，密码正确
		void checkedSuccess();

		// 验证手势时，密码错误
		void checkedFail();
	}

	private static final int COLOR_PRESSED = 0xFF3399FF;
	/**
	 * Used for lines after a failed check; clearState sets the colour back to COLOR_PRESSED.
	 */
	private static final int COLOR_WRONG = 0xFFE53935;

	// 九个点，下标+1即点的编号
	private List<ImageView> points;
	// 已经连上的点
	private List<ImageView> selectedPoints = new ArrayList<ImageView>();
	/**
	 * Digits of the selected points in order; a drag from top-left through the centre to
	 * bottom-right gives "159".
	 */
	private StringBuilder code = new StringBuilder();
	private boolean isVerify;
	private String passWord;
	private GestureCallBack callBack;
	private Paint paint;
	// 手指当前位置
	private float moveX;
	private float moveY;
	/**
	 * While true, onDraw adds a trailing line from the last point to the finger.
	 */
	private boolean isTouching = false;

	/**
	 * Posted by clearDrawlineState so that a wrong or finished pattern stays visible for a while
	 * before it is wiped.
	 */
	private Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			clearState();
		}
	};

	public GestureDrawline(Context context, List<ImageView> points, boolean isVerify, String passWord,
			GestureCallBack callBack) {
		super(context);
		this.points = points;
		this.isVerify = isVerify;
		this.passWord = passWord;
		this.callBack = callBack;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// Six density-independent pixels; on a density of 3 that is 18 px.
		paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(COLOR_PRESSED);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Event coordinates are in this view's space; they match the points' getLeft/getTop
		// because setParentView gives the overlay the same size as the grid.
		moveX = event.getX();
		moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 上一次的连线还没清除时，直接开始新的输入
			removeCallbacks(clearTask);
			clearState();
			isTouching = true;
			selectPointAt(moveX, moveY);
			break;
		case MotionEvent.ACTION_MOVE:
			selectPointAt(moveX, moveY);
			break;
		case MotionEvent.ACTION_UP:
			isTouching = false;
			// A drag that touched no point ends silently, with no callback.
			if (code.length() > 0) {
				checkCode();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isTouching = false;
			clearState();
			break;
		default:
			break;
		}
		invalidate();
		// Returning true claims the gesture, so MOVE and UP keep arriving after DOWN.
		return true;
	}

	/**
	 * 手指所在位置若是一个未连上的点，则连上
	 */
	private void selectPointAt(float x, float y) {
		for (int i = 0; i < points.size(); i++) {
			ImageView point = points.get(i);
			// Only the node's own bounds count, not its whole grid cell, so the finger must pass
			// over the drawn image.
			if (x >= point.getLeft() && x < point.getRight() && y >= point.getTop() && y < point.getBottom()) {
				// Each point can join only once, so code holds at most nine distinct digits.
				if (!selectedPoints.contains(point)) {
					point.setImageResource(R.drawable.gesture_node_pressed);
					selectedPoints.add(point);
					code.append(i + 1);
				}
				// Stops at the first point hit, since node bounds never overlap.
				return;
			}
		}
	}

	/**
	 * 手指抬起：验证模式比较密码，设置模式返回输入的密码
	 */
	private void checkCode() {
		String inputCode = code.toString();
		if (isVerify) {
			// A plain string comparison; a null passWord never matches, which leads to
			// checkedFail.
			if (inputCode.equals(passWord)) {
				callBack.checkedSuccess();
			} else {
				for (ImageView point : selectedPoints) {
					point.setImageResource(R.drawable.gesture_node_wrong);
				}
				// The red colour and wrong images stay until the next clearState.
				paint.setColor(COLOR_WRONG);
				callBack.checkedFail();
			}
		} else {
			// In set mode nothing is cleared here; the callback decides when to call
			// clearDrawlineState.
			callBack.onGestureCodeInput(inputCode);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Joins the centres of consecutive selected points, in selection order.
		ImageView last = null;
		for (ImageView point : selectedPoints) {
			if (last != null) {
				canvas.drawLine(centerX(last), centerY(last), centerX(point), centerY(point), paint);
			}
			last = point;
		}
		if (isTouching && last != null) {
			canvas.drawLine(centerX(last), centerY(last), moveX, moveY, paint);
		}
	}

	private float centerX(View view) {
		return (view.getLeft() + view.getRight()) / 2f;
	}

	private float centerY(View view) {
		return (view.getTop() + view.getBottom()) / 2f;
	}

	/**
	 * 延时清除连线和点的状态
	 * @param delayTime 毫秒
	 */
	public void clearDrawlineState(long delayTime) {
		// Only the latest request is kept pending; a delay of 0 still clears asynchronously on the
		// view's message queue.
		removeCallbacks(clearTask);
		postDelayed(clearTask, delayTime);
	}

	/**
	 * Resets the images, the digit string and the colour, and redraws, so the next gesture starts
	 * empty.
	 */
	private void clearState() {
		for (ImageView point : selectedPoints) {
			point.setImageResource(R.drawable.gesture_node_normal);
		}
		selectedPoints.clear();
		code.setLength(0);
		paint.setColor(COLOR_PRESSED);
		invalidate();
	}
}
