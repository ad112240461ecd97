/*
 * Implements Volley's in-memory image cache with an LruCache keyed by URL, which evicts the least
 * recently used bitmaps once their total bytes exceed the limit.
 */
package com.evroto.xiaohei.utils.loader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley 图片的内存缓存，大小为本应用可用内存的 1/8
 */
public class ImageCache implements ImageLoader.ImageCache {

	private LruCache<String, Bitmap> mCache;

	public ImageCache(Context context) {
		int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes, so a 64 MB class gives 8388608 bytes; sizeOf reports
		// bytes to match.
		mCache = new LruCache<String, Bitmap>(memClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}

	public void deleteImageCache() {
		mCache.evictAll();
	}
}
