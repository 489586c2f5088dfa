/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by path. from() creates the single
 * instance on first use, so every caller shares the same cache and size limit.
 */
package com.mellavex.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存（按图片路径缓存缩略图），全局一个实例
 */
public class ImageShowManager {

	private static ImageShowManager instance;

	private LruCache<String, Bitmap> memoryCache;

	private ImageShowManager() {
		// An eighth of the heap, counted in KB.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		// Sizes are counted in KB: with a 64 MB heap limit the cache holds 8192 KB.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measured in KB to match the limit; a bitmap under 1 KB counts as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * synchronized so that two threads calling first do not build two caches.
	 */
	public static synchronized ImageShowManager from(Context context) {
		if (instance == null) {
			instance = new ImageShowManager();
		}
		return instance;
	}

	public Bitmap getBitmapFromMemory(String url) {
		return memoryCache.get(url);
	}

	/**
	 * A null bitmap (image file not there yet) is not cached, so the next load tries again.
	 */
	public void putBitmapToMemery(String url, Bitmap bitmap) {
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
	}

	/**
	 * 清空内存缓存。位图不回收：列表中的图片控件可能仍在显示它们。
	 */
	public void cleanBitmapInMemery() {
		memoryCache.evictAll();
	}
}
