/*
 * loadDrawable answers from a per-instance soft-reference cache, or else queues one decode per
 * path on a shared two-thread pool. The result is published back on the main thread. The cache and
 * the loading set are changed only in main-thread code, so loadDrawable is meant to be called on
 * the main thread.
 */
package com.evroto.xiaohei.photo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes 100 x 100 thumbnails of local pictures off the UI thread and keeps them in memory.
 */
public class AsyncImageLoader {

	/**
	 * Static, so all loaders share two worker threads, and at most two files are decoded at once.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(2);
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private HashSet<String> loading = new HashSet<String>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @return the cached thumbnail, or null; then the callback gets it on the UI thread once it is
	 *         decoded (not at all if the file is no readable image)
	 */
	public Bitmap loadDrawable(final String path, final ImageCallback callback) {
		SoftReference<Bitmap> ref = imageCache.get(path);
		// The collector may have cleared the soft reference. In that case the picture is decoded
		// again.
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		// add returns false while a decode for this path is pending, so repeated calls do not
		// queue it twice. Only the first caller's callback is ever invoked.
		if (loading.add(path)) {
			pool.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bm = BitmapUtils.decodeBitmap(path, 100, 100);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Removed even when decoding failed, so a later call tries the file
							// again.
							loading.remove(path);
							if (bm != null) {
								imageCache.put(path, new SoftReference<Bitmap>(bm));
								callback.imageLoaded(bm, path);
							}
						}
					});
				}
			});
		}
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
