/*
 * Forwards messages to android.util.Log under one fixed tag, prefixing each with the caller's tag
 * and an arrow, so all output can be filtered by that single tag.
 */
package com.evroto.xiaohei.utils;

import android.util.Log;

public class LogUtils {
	/**
	 * Compile-time constant: setting it to false turns every method into a no-op.
	 */
	private final static boolean LOGGER = true;
	private final static String TAG = "LogUtils";

	public static void v(String tag, String msg) {
		if (LOGGER) {
			Log.v(TAG, tag + "-->" + msg);
		}
	}

	public static void d(String tag, String msg) {
		if (LOGGER) {
			Log.d(TAG, tag + "-->" + msg);
		}
	}

	public static void i(String tag, String msg) {
		if (LOGGER) {
			Log.i(TAG, tag + "-->" + msg);
		}
	}

	public static void w(String tag, String msg) {
		if (LOGGER) {
			Log.w(TAG, tag + "-->" + msg);
		}
	}

	public static void e(String tag, String msg) {
		if (LOGGER) {
			Log.e(TAG, tag + "-->" + msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (LOGGER) {
			Log.e(TAG, tag + "-->" + msg, tr);
		}
	}
}
