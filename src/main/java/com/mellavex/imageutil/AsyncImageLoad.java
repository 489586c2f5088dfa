/*
 * Loads a bitmap into an ImageView on a background AsyncTask. It looks first in the
 * ImageShowManager memory cache, and on a miss it builds a thumbnail of the configured size,
 * rounds its corners if asked, and caches it. While the load runs, the view shows a white
 * LoadingDrawable that holds a weak reference to its task. A later request for the same view uses
 * that reference to cancel a load for a different url, or to skip starting a second load for the
 * same url. On completion the bitmap is applied only if the view's drawable still points to the
 * finishing task, so a view that was reused for another url keeps its newer request.
 */
package com.mellavex.imageutil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.log.LogsUtil;
import com.mellavex.util.LogUtil;
import com.mellavex.util.Util;

import java.lang.ref.WeakReference;

public class AsyncImageLoad {
	private ImageShowManager imageManager;
	private int roundCorner;
	private int destWidth;
	private int destHeight;

	public AsyncImageLoad(ImageShowManager imgManager, int width, int height,
			int _roundCorner) {
		imageManager = imgManager;
		// Values below 1 become 0, which means no rounding, since doInBackground rounds only when
		// the value is above 0; for example -3 becomes 0.
		roundCorner = _roundCorner < 1 ? 0 : _roundCorner;
		destWidth = width;
		destHeight = height;
	}

	public void LoadImageAsync(String imageUrl, ImageView imageView) {
		if (cancelPotentialLoad(imageUrl, imageView)) {
			AsyncLoadImageTask task = new AsyncLoadImageTask(imageView);
			// The placeholder is set before execute so the view already points at this task before
			// the task can finish and look for itself there.
			imageView.setImageDrawable(new LoadingDrawable(task));
			// AsyncTask takes String varargs here, so the numbers are passed as text and parsed
			// back in doInBackground in the order corner, width, height.
			task.execute(
					imageUrl, new StringBuilder(String.valueOf(roundCorner))
							.toString(),
					new StringBuilder(String.valueOf(destWidth)).toString(),
					new StringBuilder(String.valueOf(destHeight)).toString());
		}
	}

	/**
	 * Returns true when a new task should start. The running task's url is assigned only in
	 * doInBackground, so a task that has not begun yet has a null url and is cancelled.
	 */
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		boolean res = true;
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Returns null when the view is null, when its drawable is not a LoadingDrawable, or when the
	 * task has already been garbage collected.
	 */
	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();
			if (drawable instanceof LoadingDrawable) {
				LoadingDrawable loadedDrawable = (LoadingDrawable) drawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}

	public static class LoadingDrawable extends ColorDrawable {
		/**
		 * Held weakly, so the drawable on the view does not keep a finished task alive.
		 */
		private final WeakReference<AsyncImageLoad.AsyncLoadImageTask> loadImageTaskReference;

		public LoadingDrawable(AsyncImageLoad.AsyncLoadImageTask loadImageTask) {
			super(Color.WHITE);
			loadImageTaskReference = new WeakReference<AsyncImageLoad.AsyncLoadImageTask>(
					loadImageTask);
		}

		public AsyncImageLoad.AsyncLoadImageTask getLoadImageTask() {
			return loadImageTaskReference.get();
		}
	}

	class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String url = null;
		/**
		 * Held weakly, so a pending task does not keep the view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageTask(ImageView imageview) {
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			url = params[0];
			int roundCornor = Integer.parseInt(params[1]);
			bitmap = imageManager.getBitmapFromMemory(url);
			if (bitmap == null) {
				int width = Integer.parseInt(params[2]);
				int height = Integer.parseInt(params[3]);
				// On a cache miss the url is the only cache key. Later requests for the same url
				// get the first cached size and rounding.
				bitmap = BitmapUtilities.getBitmapThumbnail(url, width, height);
				if (roundCorner > 0) {
					try {
						bitmap = Util.toRoundCorner(EsenApplication.getContext(),
								bitmap, roundCornor);
					} catch (Exception e) {
						LogUtil.d("esenbi", e.getMessage());
						LogsUtil.addExceptionLog(e.getMessage(),
								LogsUtil.getStackTrace(e));
					}
				}
				imageManager.putBitmapToMemery(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap resultBitmap) {
			if (isCancelled()) {
				resultBitmap = null;
			}
			if (imageViewReference != null) {
				ImageView imageview = imageViewReference.get();
				AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
				// The identity check drops results from tasks that were replaced on this view. It
				// also covers a collected view, because getAsyncLoadImageTask then returns null.
				if (this == loadImageTask) {
					// Clearing the drawable first removes the LoadingDrawable before the bitmap is
					// set.
					imageview.setImageDrawable(null);
					imageview.setImageBitmap(resultBitmap);
				}
			}
			super.onPostExecute(resultBitmap);
		}
	}

}
