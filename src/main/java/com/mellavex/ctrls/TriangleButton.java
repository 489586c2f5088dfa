/*
 * Custom view that paints a solid triangle over the lower-right half of its bounds. It rebuilds
 * the outline from the current width and height on every draw.
 */
package com.mellavex.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A button drawn as a filled right triangle in the bottom-right corner of its bounds.
 */
public class TriangleButton extends View {

  private static final int COLOR = 0xFF3399FF;

  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path path = new Path();

  public TriangleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(COLOR);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth();
    int h = getHeight();
    // The Path field is reused across draws, so it must be reset first; otherwise each onDraw
    // would add another triangle to it.
    path.reset();
    // Corners run top-right, bottom-right, bottom-left; for a 100x60 view they are (100,0),
    // (100,60) and (0,60).
    path.moveTo(w, 0);
    path.lineTo(w, h);
    path.lineTo(0, h);
    path.close();
    canvas.drawPath(path, paint);
  }
}
