/*
 * Empties the app's cache, database and files directories, or any given path, by deleting
 * everything inside while keeping the directory itself.
 */
package com.evroto.xiaohei.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用的缓存、数据库和文件
 */
public class DataCleanManager {

	/** 清除 /data/data/<包名>/cache */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/** 清除 /data/data/<包名>/databases */
	public static void cleanDatabases(Context context) {
		// The database directory is found as the parent of the path for a placeholder name; that
		// file need not exist.
		deleteContents(context.getDatabasePath("x").getParentFile());
	}

	/** 清除 /data/data/<包名>/files */
	public static void cleanFiles(Context context) {
		deleteContents(context.getFilesDir());
	}

	/** 清除自定义目录下的内容 */
	public static void cleanCustomCache(String filePath) {
		deleteContents(new File(filePath));
	}

	/**
	 * Deletes children depth-first so each directory is empty before delete() is called on it.
	 * listFiles() gives null for a missing path or a plain file, which ends the recursion.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			deleteContents(f);
			f.delete();
		}
	}
}
