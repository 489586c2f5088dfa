/*
 * Decodes image files at a reduced size and frees bitmap memory. getBitmapThumbnail reads only the
 * bounds first, picks a power-of-two sample size, decodes, and then scales to the exact size
 * asked. The recycle helpers skip null and already recycled bitmaps.
 */
package com.mellavex.imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * 位图工具：按尺寸读取缩略图，回收位图
 */
public class BitmapUtilities {

	/**
	 * 读取本地图片并缩放为 width x height；文件不存在或无法解码时返回 null。
	 * 先用 inSampleSize 按 2 的幂缩小读入，避免整图进内存。
	 */
	public static Bitmap getBitmapThumbnail(String absPath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		if (width > 0 && height > 0) {
			// A 1000x800 image asked for at 200x150 doubles to 4 and stops at 8 (1000/8 is 125,
			// below 200). It decodes at about 250x200 and is then scaled to 200x150, so the aspect
			// ratio is not kept.
			while (options.outWidth / (inSampleSize * 2) >= width
					&& options.outHeight / (inSampleSize * 2) >= height) {
				inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(absPath, options);
		// With a width or height of zero or less, the sampled decode is returned unscaled.
		if (bitmap == null || width <= 0 || height <= 0
				|| (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
			return bitmap;
		}
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap may return the source itself, so only a separate source is recycled.
		if (thumbnail != bitmap) {
			bitmap.recycle();
		}
		return thumbnail;
	}

	public static void rceycleBitmapDrawable(BitmapDrawable bitmapDrawable) {
		if (bitmapDrawable != null) {
			rceycleBitmap(bitmapDrawable.getBitmap());
		}
	}

	public static void rceycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
