/*
 * Loads chat pictures for list rows off the main thread. DisplayImage first records which url the
 * view wants, then serves a bitmap from memory if its soft reference is still alive. Otherwise it
 * queues getBitmap on a shared pool of three threads. The result is cached and posted back to the
 * main thread, where it is applied only if the view still wants that url. getBitmap reads the
 * scratch-directory file named after the url's hash code, downloading it first when that file is
 * missing.
 */
package com.evroto.xiaohei.activity.Message.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.photo.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows chat pictures: from memory, else from the file MESSAGE_TEMP_FILE_PATH + url.hashCode()
 * (where a sent picture is already stored), else downloaded into that file. Caches and threads are
 * shared by all instances, since one is made per row.
 */
public class ImageLoader {

	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure, after which
	 * the picture is decoded again from its file.
	 */
	private static final Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	// the url each view should show now; a late result for an older url is dropped
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three pictures are fetched or decoded at once, across all rows.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the cache check, so a slower load started earlier for a reused row can
		// no longer overwrite this picture.
		imageViews.put(imageView, url);
		SoftReference<Bitmap> ref = memoryCache.get(url);
		if (ref != null && ref.get() != null) {
			imageView.setImageBitmap(ref.get());
			return;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = getBitmap(url);
				// A failed download or decode leaves the view as it is, and the picture is not
				// cached.
				if (bm == null) {
					return;
				}
				memoryCache.put(url, new SoftReference<Bitmap>(bm));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name is the url's hash code, so the same url always maps to the same file, and
		// later calls skip the network.
		File file = new File(MessagesContentActivity.MESSAGE_TEMP_FILE_PATH,
				String.valueOf(url.hashCode()));
		if (!file.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				file.getParentFile().mkdirs();
				// Writing to a ".part" file and renaming it at the end means an interrupted
				// download never leaves a file that the exists check would take as complete.
				File part = new File(file.getPath() + ".part");
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(part);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
				conn.disconnect();
				part.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Decoded with a size limit of 400, like the other BitmapUtils callers, to keep row
		// bitmaps small.
		return BitmapUtils.decodeBitmap(file.getPath(), 400);
	}
}
