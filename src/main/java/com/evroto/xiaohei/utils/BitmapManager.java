package com.evroto.xiaohei.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.ui.RoundImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 头像加载：先显示默认头像，再取用户照片（内存缓存 → 应用文件 <userId>.jpg → 服务器
 * <host>/ReadFile?mobile=true&tempFile=path&path=/photo/&fileName=<userId>.jpg），按标志裁圆/变灰。
 */
public class BitmapManager {

	public static final int ROUND = 1;
	public static final int GRAY = 2;
	/** 只显示默认头像 */
	public static final int DEFAULT = 4;

	private static final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	/** 本次没有取到照片的用户，不再重复下载 */
	private static final Set<String> missing = new HashSet<String>();
	private static final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BitmapManager");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized void clearCache() {
		cache.clear();
		missing.clear();
	}

	public static synchronized void removeObject(String userId) {
		cache.remove(userId);
		missing.remove(userId);
	}

	private static synchronized Bitmap getCached(String userId) {
		SoftReference<Bitmap> ref = cache.get(userId);
		return ref == null ? null : ref.get();
	}

	public void loadBitmap1(String userId, RoundImage iv, Bitmap defaultBmp, int flag) {
		loadBitmap(userId, iv, defaultBmp, flag);
	}

	public void loadBitmap(final String userId, final ImageView iv, Bitmap defaultBmp, final int flag) {
		iv.setTag(userId);
		Bitmap bmp = (flag & DEFAULT) != 0 ? null : getCached(userId);
		iv.setImageBitmap(process(bmp != null ? bmp : defaultBmp, flag));
		synchronized (BitmapManager.class) {
			if ((flag & DEFAULT) != 0 || bmp != null || missing.contains(userId))
				return;
		}
		final Context con = iv.getContext().getApplicationContext();
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap photo = getPhoto(con, userId);
				if (photo == null)
					return;
				final Bitmap shown = process(photo, flag);
				handler.post(new Runnable() {
					public void run() {
						// The view may have been reused for another user meanwhile.
						if (userId.equals(iv.getTag()))
							iv.setImageBitmap(shown);
					}
				});
			}
		});
	}

	private static Bitmap getPhoto(Context con, String userId) {
		File file = new File(con.getFilesDir(), userId + ".jpg");
		if (!file.exists())
			download(con, userId, file);
		Bitmap bmp = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		synchronized (BitmapManager.class) {
			if (bmp != null)
				cache.put(userId, new SoftReference<Bitmap>(bmp));
			else
				missing.add(userId);
		}
		return bmp;
	}

	private static void download(Context con, String userId, File file) {
		String host = Configmanage.getInstance().getSharedata(con).getString("host", "");
		File tmp = new File(file.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(host
					+ "/ReadFile?mobile=true&tempFile=path&path=/photo/&fileName=" + userId + ".jpg").openConnection();
			if (conn.getResponseCode() != 200)
				return;
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) > 0)
					os.write(buf, 0, len);
			} finally {
				CloseUtils.closeInputStream(is);
				CloseUtils.closeOutputStream(os);
			}
			tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
		}
	}

	private static Bitmap process(Bitmap src, int flag) {
		if (src == null || (flag & (ROUND | GRAY)) == 0)
			return src;
		int size = Math.min(src.getWidth(), src.getHeight());
		boolean round = (flag & ROUND) != 0;
		Bitmap out = Bitmap.createBitmap(round ? size : src.getWidth(), round ? size : src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if ((flag & GRAY) != 0) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		if (round) {
			BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix m = new Matrix();
			m.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		} else {
			canvas.drawBitmap(src, 0, 0, paint);
		}
		return out;
	}
}
