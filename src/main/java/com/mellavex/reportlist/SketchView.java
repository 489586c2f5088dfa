/*
 * Lets the user draw freehand strokes with a finger. Touch points are added to one Path, which
 * onDraw strokes with one Paint, so colour and width changes apply to every stroke already drawn
 * at the next redraw. clearCanvas empties the path, and onSelfDestroy resets both the paint and
 * the path.
 */
package com.mellavex.reportlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SketchView extends View {
	private Paint brush;
	private Path path;

	public SketchView(Context context) {
		super(context);
		brush = new Paint();
		path = new Path();
		brush.setAntiAlias(true);
		brush.setColor(Color.RED);
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeJoin(Paint.Join.ROUND);
		brush.setStrokeWidth(10f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		float pointX = event.getX();
		float pointY = event.getY();
		// 根据产生的事件动作进行处理
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 按下鼠标时移动到该位置
			path.moveTo(pointX, pointY);
			// Returning true only for the down event claims the gesture, so the move events that
			// follow are delivered to this view.
			res = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// 鼠标移动时从上一个点绘制到当前位置的点
			path.lineTo(pointX, pointY);
			// 手动刷新界面
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			// 停止不作处理
			break;
		}
		return res;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 将前面绘制的路径显示出来
		canvas.drawPath(path, brush);
	}

	/**
	 * 清空画布
	 */
	public void clearCanvas() {
		path.reset();
		postInvalidate();
	}

	/**
	 * 设置brush画笔颜色
	 * 
	 * @param selectedColor
	 */
	public void setColor(String selectedColor) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, and no
		// redraw is requested here.
		brush.setColor(Color.parseColor(selectedColor));
	}

	/**
	 * 设置brush画笔的宽度
	 * 
	 * @param selectedWidth
	 */
	public void setStrokeWidth(float selectedWidth) {
		brush.setStrokeWidth(selectedWidth);
	}

	public void onSelfDestroy() {
		if (brush != null) {
			brush.reset();
		}

		if (path != null) {
			path.reset();
		}
	}
}
