/*
 * Loads local pictures at a bounded size and reshapes bitmaps. resizeImg and decodeFileBmp both go
 * through decodeSampled, which first reads only the image bounds, then decodes with a power-of-two
 * sample size, and finally scales the result exactly down to the limit. zoomBitmap and
 * getRoundedCornerBitmap return new bitmaps built from their input.
 */
package com.mellavex.esenface.util.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片处理：按尺寸读取本地图片、缩放、圆角。
 */
public class BitmapUtil {

	/** resizeImg读出的图片最长边不超过该值（像素） */
	private static final int MAX_IMG_SIDE = 800;
	/** decodeFileBmp读出的缩略图最长边不超过该值（像素） */
	private static final int MAX_THUMB_SIDE = 240;

	/**
	 * 读取本地图片，缩小到适合显示的大小（最长边不超过800像素）。
	 * 
	 * @return 图片；文件不存在或无法解码时返回null
	 */
	public static Bitmap resizeImg(String path) {
		return decodeSampled(path, MAX_IMG_SIDE);
	}

	/**
	 * 读取本地图片作为缩略图（最长边不超过240像素）。
	 * 
	 * @return 图片；文件不存在或无法解码时返回null
	 */
	public static Bitmap decodeFileBmp(String path) {
		return decodeSampled(path, MAX_THUMB_SIDE);
	}

	/**
	 * Reads the image with the smallest power-of-two inSampleSize that brings its longer side to
	 * maxSide or below, then scales it down exactly to that bound.
	 */
	private static Bitmap decodeSampled(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds stay 0 or negative when the file is missing or is not an image, so nothing is
		// decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int longSide = Math.max(options.outWidth, options.outHeight);
		int inSampleSize = 1;
		// Doubles while the halved size would still reach maxSide. For a 3000-pixel side and
		// maxSide 800: 3000/2 = 1500 ≥ 800 gives 2, then 3000/4 = 750 < 800 stops, so the sample
		// size is 2 and the decoded side is about 1500.
		while (longSide / (inSampleSize * 2) >= maxSide) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Already within the bound; for example, a 1600-pixel side with maxSide 800 samples by 2
		// to exactly 800 and is returned as is.
		if (Math.max(w, h) <= maxSide) {
			return bitmap;
		}
		// Continuing with 1500x1000 and maxSide 800: the scale is 0.533, giving 800x533.
		// Math.max(1, …) keeps a very thin image from rounding to 0.
		float scale = (float) maxSide / Math.max(w, h);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
		// createScaledBitmap can return the same object when no scaling happens, and that object
		// must not be recycled.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * 把图片缩放为 width x height。
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so the aspect ratio is not kept: 200x100 zoomed to
		// 50x50 scales by 0.25 and 0.5.
		matrix.postScale((float) width / w, (float) height / h);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/**
	 * 生成圆角图片。
	 * 
	 * @param roundPx
	 *            圆角半径（像素）
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// Only the pixels inside the rounded rectangle keep the picture.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
