/*
 * Progress bar that, after the normal bar is painted, writes the current percentage as text
 * centred over it.
 */
package com.mellavex.esenface.application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 下载进度条：在进度条中间显示百分比文字
 */
public class DownloadProgressBar extends ProgressBar {
	private Paint paint;
	private Rect textBounds = new Rect();

	public DownloadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// Converts 12 sp to pixels with scaledDensity, so the text follows screen density and the
		// user's font scale.
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int max = getMax();
		// Integer division truncates: progress 37 of max 200 gives 3700/200 = 18, shown as "18%".
		// A max of 0 shows "0%" instead of dividing by zero.
		int percent = max > 0 ? getProgress() * 100 / max : 0;
		String text = percent + "%";
		paint.getTextBounds(text, 0, text.length(), textBounds);
		float x = (getWidth() - textBounds.width()) / 2f;
		// drawText takes the baseline, so adding the text height and halving places the glyphs
		// roughly centred vertically.
		float y = (getHeight() + textBounds.height()) / 2f;
		canvas.drawText(text, x, y, paint);
	}
}
