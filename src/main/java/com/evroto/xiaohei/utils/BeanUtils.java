package com.evroto.xiaohei.utils;

import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeanUtils {

	public static boolean emptyArray(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean emptyCollection(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * 游标每行转为一个 JSONObject，键为大写列名，值为字符串（NULL 省略）
	 */
	public static JSONArray convertCusorJsonArray(Cursor cursor) throws JSONException {
		JSONArray array = new JSONArray();
		while (cursor.moveToNext()) {
			array.put(rowToJson(cursor));
		}
		return array;
	}

	/**
	 * 游标第一行转为 JSONObject，无数据返回 null
	 */
	public static JSONObject convertCusorJsonObj(Cursor cursor) throws JSONException {
		return cursor.moveToFirst() ? rowToJson(cursor) : null;
	}

	private static JSONObject rowToJson(Cursor cursor) throws JSONException {
		JSONObject obj = new JSONObject();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			obj.put(cursor.getColumnName(i).toUpperCase(Locale.US), cursor.getString(i));
		}
		return obj;
	}

	/**
	 * 解压 zip 流到目录
	 */
	public static void ectractZipFile(InputStream in, String destDir) throws Exception {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			File dir = new File(destDir);
			String dirPath = dir.getCanonicalPath();
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				String entryPath = f.getCanonicalPath();
				if (!entryPath.equals(dirPath) && !entryPath.startsWith(dirPath + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(f);
				try {
					int len;
					while ((len = zis.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				} finally {
					CloseUtils.closeOutputStream(os);
				}
			}
		} finally {
			CloseUtils.closeInputStream(zis);
		}
	}
}
