/*
 * Downloads a URL to a file on a background thread and reports progress through a Handler, whose
 * messages arrive on the Handler's own thread so a UI can update from them. It also opens a local
 * file in another app, choosing the MIME type from the file's extension.
 */
package com.evroto.xiaohei.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class FileUtils {

	/**
	 * 在新线程中下载 url 到 savePath。进度消息 what=0、arg1=百分比（完成时为 100）；失败 what=-1、obj=原因
	 */
	public static void DownFile(final Handler handler, final String url, final String savePath) {
		new Thread() {
			public void run() {
				InputStream is = null;
				OutputStream os = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if (conn.getResponseCode() != 200)
						throw new Exception("下载失败,code:" + conn.getResponseCode());
					// getContentLength returns -1 when the server sends no length; the percent
					// then stays 0 until the final 100.
					long total = conn.getContentLength();
					File file = new File(savePath);
					file.getParentFile().mkdirs();
					is = conn.getInputStream();
					os = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					long done = 0;
					int len, last = -1;
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
						done += len;
						// Percent is capped at 99 so that 100 is sent only after the file is
						// closed; for example, 505 of 1000 bytes gives 50. A message goes out only
						// when the value changes.
						int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
						if (percent != last) {
							handler.sendMessage(handler.obtainMessage(0, percent, 0));
							last = percent;
						}
					}
					// Closing before the 100 message means the file is complete when the receiver
					// sees it; the second close in finally has no effect on a closed stream.
					os.close();
					handler.sendMessage(handler.obtainMessage(0, 100, 0));
				} catch (Exception e) {
					// Any failure, including a non-200 status, arrives as what=-1 with the
					// exception message as obj.
					handler.sendMessage(handler.obtainMessage(-1, e.getMessage()));
				} finally {
					CloseUtils.closeInputStream(is);
					CloseUtils.closeOutputStream(os);
				}
			}
		}.start();
	}

	/**
	 * 按扩展名的 MIME 类型用其他应用打开文件
	 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
